/*
 * Runs AdvancedSettingsActivity under Robolectric at xhdpi and finds rows by their title text. It
 * clicks the row layout, then inspects the newest dialog, the stored prefs and the latest toast.
 * Two tests start without WRITE_SECURE_SETTINGS and grant it part way through, so one run covers
 * both the refused path and the allowed one.
 */
package com.telsavio.pocptt

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AdvancedSettingsActivityTest {
    /**
     * Driven through to the resumed state for every test, since JUnit makes a new test instance
     * for each method.
     */
    private val activity = Robolectric.buildActivity(AdvancedSettingsActivity::class.java).setup().get()

    /**
     * Walks the views depth-first in child order, so each row yields its title and then its
     * subtitle.
     */
    private fun texts(v: View = activity.findViewById<View>(android.R.id.content)!!): List<TextView> =
        if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    private fun tap(title: String): AlertDialog {
        (texts().first { it.text == title }.parent as View).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Dialog button clicks are delivered through a message on the main looper, so the looper
        // is idled before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

    @Test fun opensWithBothRowsAndTheirSubtitles() {
        val shown = texts().map { it.text.toString() }
        val size = activity.resources.displayMetrics.run { "${widthPixels}x$heightPixels" }
        // xhdpi gives densityDpi 320, which is the first subtitle. The second subtitle must equal
        // the display's width x height.
        assertEquals(listOf("ขนาดการแสดงผล (density)", "320", "คืนขนาดจอเดิม", size), shown)
    }

    @Test fun densityPickerListsChoicesWithCurrentChecked() {
        val dialog = tap("ขนาดการแสดงผล (density)")
        val items = dialog.listView.adapter
        assertEquals(DisplayDensity.CHOICES.size + 1, items.count)
        assertEquals("คืนค่าเดิม (ของจอ)", items.getItem(items.count - 1).toString())
        // 320 sits at index 2 of CHOICES.
        assertEquals(DisplayDensity.CHOICES.indexOf(320), dialog.listView.checkedItemPosition)
    }

    @Test fun pickingStoresTheDensityOnlyWithThePermission() {
        // Without the permission, picking an item opens a second dialog instead of storing
        // anything.
        shadowOf(tap("ขนาดการแสดงผล (density)")).clickOnItem(0)
        assertEquals("ต้องอนุญาตครั้งเดียว", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(0, activity.prefs.uiDensity)

        grant()
        val picker = tap("ขนาดการแสดงผล (density)")
        shadowOf(picker).clickOnItem(4)
        assertTrue(!picker.isShowing)
        assertEquals(DisplayDensity.CHOICES[4], activity.prefs.uiDensity)
        // Index CHOICES.size is the extra last item, and picking it stores 0.
        shadowOf(tap("ขนาดการแสดงผล (density)")).clickOnItem(DisplayDensity.CHOICES.size)
        assertEquals(0, activity.prefs.uiDensity)
    }

    @Test fun resetAsksForThePermissionThenConfirmation() {
        assertEquals("ต้องอนุญาตครั้งเดียว", shadowOf(tap("คืนขนาดจอเดิม")).title)

        grant()
        activity.prefs.uiDensity = 400
        // Cancelling the confirmation leaves the stored 400 in place.
        press(tap("คืนขนาดจอเดิม"), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(400, activity.prefs.uiDensity)

        val confirm = tap("คืนขนาดจอเดิม")
        assertEquals("คืนขนาดจอเดิม?", shadowOf(confirm).title)
        press(confirm, DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, activity.prefs.uiDensity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("คืนขนาดจอเป็นค่าพาเนลแล้ว"))
    }
}
