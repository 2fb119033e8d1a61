/*
 * Builds the screen in code. A ScrollView holds a vertical list that RowList fills with two rows,
 * one for the density and one for the reset, and each tap handler also receives the RowList.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

/** Advanced settings: the display density and resetting the display overrides. */
class AdvancedSettingsActivity : Activity() {
    /**
     * Lazy, because Prefs calls getSharedPreferences, and that needs the base context the activity
     * only has once it is attached.
     */
    internal val prefs by lazy { Prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val rows = RowList(list)
        rows.add("ขนาดการแสดงผล (density)", DensityValueProvider(this), DensityChoiceOpener(this, rows))
        rows.add("คืนขนาดจอเดิม", DensitySizeProvider(this), DensityResetConfirm(this, rows))
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
