package app.dialog

import android.app.Activity
import android.app.AlertDialog
import com.qualedex.record.zoom.R

/** Shows message with OK and Cancel; callback runs on OK only. */
class ConfirmDialog(activity: Activity, message: String, callback: () -> Unit) {
    init {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                callback()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
