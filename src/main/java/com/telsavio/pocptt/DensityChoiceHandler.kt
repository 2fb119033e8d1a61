/*
 * Turns a picked list index into a density and writes it through DisplayDensity; an index past the
 * list, such as 4 with four choices, yields 0. Without the permission that DisplayDensity.granted
 * checks, it only shows adb grant instructions and writes nothing.
 */
package com.telsavio.pocptt

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Apply the chosen density (write global override), persist the pick, and refresh the row. */
internal class DensityChoiceHandler(
    private val vals: List<Int>,
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val d = if (i < vals.size) vals[i] else 0 // index == vals.size is the reset item
        if (!DisplayDensity.granted(activity)) {
            AlertDialog.Builder(activity)
                .setTitle("ต้องอนุญาตครั้งเดียว")
                .setMessage("การปรับขนาดการแสดงผลทั้งเครื่องต้องได้รับสิทธิ์ครั้งเดียว " +
                    "สั่งจากคอมพิวเตอร์ที่ต่อ adb (ทำครั้งเดียวต่อเครื่อง):\n\n" +
                    "adb shell pm grant com.telsavio.pocptt " +
                    "android.permission.WRITE_SECURE_SETTINGS\n\n" +
                    "จากนั้นเมนูนี้จะเปลี่ยนขนาดได้เองโดยไม่ต้องต่อ adb อีก")
                .setPositiveButton("เข้าใจแล้ว", null).show()
            return
        }
        // Prefs and rows change only when apply returns true, so a failed write keeps the saved
        // pick and shows a toast instead.
        if (DisplayDensity.apply(d)) {
            activity.prefs.uiDensity = d
            rows.refresh()
        } else {
            Toast.makeText(activity, "ปรับขนาดไม่สำเร็จบนเครื่องนี้", Toast.LENGTH_SHORT).show()
        }
    }
}
