package com.telsavio.pocptt

import android.content.Context

/** Settings kept in SharedPreferences, so they outlive the activity. */
internal class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The density this app set; 0 when nothing is picked. */
    var uiDensity: Int
        get() = sp.getInt("ui_density", 0)
        set(v) = sp.edit().putInt("ui_density", v).apply()
}
