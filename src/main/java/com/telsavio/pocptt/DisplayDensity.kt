/*
 * Reads the density and the full screen size through public APIs, and changes the forced density
 * and size through hidden IWindowManager methods found by reflection. Every write goes through
 * windowManager, which fetches the service, runs the call and turns any exception into false.
 * granted only reports whether WRITE_SECURE_SETTINGS is held; the writes do not check it
 * themselves.
 */
package com.telsavio.pocptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.util.Log
import android.view.Display
import android.view.WindowManager

/** Reads the display density and size, and writes the global forced density through the window manager. */
internal object DisplayDensity {
    private const val TAG = "DisplayDensity"
    private const val USER_CURRENT = -2 // UserHandle.USER_CURRENT, hidden from apps
    /**
     * The primitive int class, so getMethod matches int parameters and not Integer.
     */
    private val INT = Int::class.javaPrimitiveType

    val CHOICES = intArrayOf(240, 280, 320, 360, 400, 420, 480)

    fun granted(ctx: Context): Boolean =
        ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    fun current(ctx: Context): Int = ctx.resources.displayMetrics.densityDpi

    @Suppress("DEPRECATION")
    fun currentSize(ctx: Context): String {
        val p = Point()
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(p)
        return "${p.x}x${p.y}"
    }

    /** Forces density [d] on the default display; 0 clears the forced density. */
    fun apply(d: Int): Boolean = windowManager { wm, type ->
        if (d > 0) {
            type.getMethod("setForcedDisplayDensityForUser", INT, INT, INT)
                .invoke(wm, Display.DEFAULT_DISPLAY, d, USER_CURRENT)
        } else {
            // Any d at or below 0 clears the density, negative values included.
            clearDensity(wm, type)
        }
    }

    /** Clears the forced density and the forced display size. */
    fun resetOverrides(): Boolean = windowManager { wm, type ->
        clearDensity(wm, type)
        // This runs after the density is cleared. If that clear throws, the size stays forced and
        // the result is false.
        type.getMethod("clearForcedDisplaySize", INT).invoke(wm, Display.DEFAULT_DISPLAY)
    }

    private fun clearDensity(wm: Any, type: Class<*>) {
        type.getMethod("clearForcedDisplayDensityForUser", INT, INT).invoke(wm, Display.DEFAULT_DISPLAY, USER_CURRENT)
    }

    /**
     * A null service fails the !! and ends in false, as does a failed lookup or a call that
     * throws.
     */
    private fun windowManager(call: (Any, Class<*>) -> Unit): Boolean = try {
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getWindowManagerService").invoke(null)
        call(wm!!, Class.forName("android.view.IWindowManager"))
        true
    } catch (e: Exception) {
        Log.w(TAG, "window manager call failed: $e")
        false
    }
}
