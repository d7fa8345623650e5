package app.billing.purchase

import android.app.Activity
import android.content.Intent
import app.dialog.PermissionDialog
import com.qualedex.record.zoom.R

/**
 * Opens a tree picker intent to allow the user to select a directory.
 */
class OpenWritableTreeRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        // Check if the activity is no longer valid (destroyed or finishing)
        if (activity.isDestroyed || activity.isFinishing) return

        // Show the dialog with the picker launch as its callback
        PermissionDialog(activity, true, {
            // Create an intent to open the document tree
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

            // Check if the intent can be resolved to an activity
            if (intent.resolveActivity(activity.packageManager) == null) {
                intent.type = "*/*"
            }

            // If the intent can be resolved, start the activity for result
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, 1003)
            } else {
                // Show an error toast if the intent cannot be resolved
                activity.showToast(activity.getString(R.string.unknown_error_occurred))
            }
        })
    }
}
