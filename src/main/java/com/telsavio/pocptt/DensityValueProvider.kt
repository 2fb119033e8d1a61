package com.telsavio.pocptt

/** Subtitle provider: current density value. */
internal class DensityValueProvider(private val activity: AdvancedSettingsActivity) : () -> String {
    /**
     * Reads the density on every call, so a row refresh shows the live value.
     */
    override fun invoke(): String = DisplayDensity.current(activity).toString()
}
