// Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: only the Builder
// members this app calls, each handing on to the platform android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog private constructor() {
    class Builder(context: Context) {
        private val b = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { b.setTitle(title) }
        fun setMessage(message: CharSequence?) = apply { b.setMessage(message) }
        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { b.setPositiveButton(text, listener) }
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            apply { b.setNegativeButton(textId, listener) }
        fun setSingleChoiceItems(
            items: Array<out CharSequence>, checkedItem: Int, listener: DialogInterface.OnClickListener?,
        ) = apply { b.setSingleChoiceItems(items, checkedItem, listener) }
        fun show(): android.app.AlertDialog = b.show()
    }
}
