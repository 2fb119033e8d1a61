package com.telsavio.pocptt

import android.app.Activity
import androidx.appcompat.app.AlertDialog

internal object SettingsUi {
    /** Single-choice dialog with item [cur] checked; a tap closes it and hands the index to [onPick]. */
    fun choice(activity: Activity, title: String, labels: Array<String>, cur: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(labels, cur) { dialog, i -> dialog.dismiss(); onPick(i) }
            .show()
    }
}
