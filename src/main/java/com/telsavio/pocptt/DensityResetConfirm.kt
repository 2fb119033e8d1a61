/*
 * Resets the display overrides behind two gates: first the permission that DisplayDensity.granted
 * checks, which if missing shows adb grant instructions and returns, then a confirm dialog. Only
 * the positive button calls DisplayDensity.resetOverrides, and cancel changes nothing.
 */
package com.telsavio.pocptt

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Confirm, then clear the display overrides and refresh the row. */
internal class DensityResetConfirm(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        if (!DisplayDensity.granted(activity)) {
            AlertDialog.Builder(activity)
                .setTitle("ต้องอนุญาตครั้งเดียว")
                .setMessage("การคืนขนาดจอทั้งเครื่องต้องได้รับสิทธิ์ครั้งเดียว " +
                    "สั่งจากคอมพิวเตอร์ที่ต่อ adb (ทำครั้งเดียวต่อเครื่อง):\n\n" +
                    "adb shell pm grant com.telsavio.pocptt " +
                    "android.permission.WRITE_SECURE_SETTINGS\n\n" +
                    "จากนั้นปุ่มนี้จะคืนขนาดจอได้เองโดยไม่ต้องต่อ adb อีก")
                .setPositiveButton("เข้าใจแล้ว", null).show()
            return
        }
        // The reset runs inside the button callback, so invoke returns before anything is changed.
        AlertDialog.Builder(activity)
            .setTitle("คืนขนาดจอเดิม?")
            .setMessage("จะล้างค่าขนาดจอและความละเอียดที่ถูกตั้งทับ กลับเป็นค่าของพาเนลจริง " +
                "หน้าจออาจกะพริบหนึ่งครั้ง")
            .setPositiveButton("คืนค่า") { _, _ ->
                val ok = DisplayDensity.resetOverrides()
                // uiDensity is set to 0 and the rows are refreshed even when resetOverrides
                // returns false; only the toast text depends on its result.
                activity.prefs.uiDensity = 0 // clear the remembered app-set target
                rows.refresh()
                Toast.makeText(
                    activity,
                    if (ok) "คืนขนาดจอเป็นค่าพาเนลแล้ว — ถ้าภาพยังไม่เข้าที่ ลองรีสตาร์ตแอป"
                    else "คืนค่าไม่สำเร็จบนเครื่องนี้",
                    Toast.LENGTH_LONG,
                ).show()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
