/*
 * Everything happens in the constructor: the dialog is built and shown with the current title
 * filled in, and its OK button is handed to the shared rename handler.
 */
package app.dialog

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.billing.purchase.showDialog
import app.billing.purchase.showSoftInput
import app.model.ScreenshotRecord
import com.qualedex.record.zoom.R

/**
 * Renames a screenshot with the rules of the recordings' rename; FileRenameClickListener handles
 * its rename button, and onRenamed runs once the rename has run.
 */
class RenameScreenshotDialog(
    val activity: AppCompatActivity,
    val record: ScreenshotRecord,
    val onRenamed: () -> Unit
) {
    init {
        val view = activity.layoutInflater.inflate(R.layout.dialog_rename_recording, null)
        val editText = view.findViewById<EditText>(R.id.et_rename_record_title)
        // Drops the extension, so "shot.png" shows as "shot". A null title leaves the field empty.
        editText.setText(record.title?.substringBeforeLast('.'))
        val alertDialog = AlertDialog.Builder(activity)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, null)
            .create()
        val setup = RenameScreenshotDialogSetup(view, alertDialog, this)
        activity.showDialog(view, alertDialog, R.string.rename) {
            alertDialog.showSoftInput(editText)
            // The button exists only after show(). Replacing its listener here stops OK from
            // dismissing the dialog on its own.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(FileRenameClickListener(setup))
        }
    }
}
