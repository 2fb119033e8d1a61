package com.telsavio.pocptt

/** Open the density size picker dialog with a final "restore default" item. */
internal class DensityChoiceOpener(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        val vals = DisplayDensity.CHOICES.toList()
        // The extra label lands at index vals.size, which the handler treats as the reset item.
        val labels = vals.map { it.toString() }.toTypedArray() +
            arrayOf("คืนค่าเดิม (ของจอ)")
        // A density not among the choices gives -1 from indexOf, so the first item is preselected.
        val cur = vals.indexOf(DisplayDensity.current(activity)).coerceAtLeast(0)
        SettingsUi.choice(activity, "ขนาดการแสดงผล (density)", labels, cur,
            DensityChoiceHandler(vals, activity, rows))
    }
}
