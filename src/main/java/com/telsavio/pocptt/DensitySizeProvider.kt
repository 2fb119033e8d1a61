package com.telsavio.pocptt

/** Subtitle provider: current display size. */
internal class DensitySizeProvider(private val activity: AdvancedSettingsActivity) : () -> String {
    /**
     * Computed on every call, so a row refresh shows the current size.
     */
    override fun invoke(): String = DisplayDensity.currentSize(activity)
}
