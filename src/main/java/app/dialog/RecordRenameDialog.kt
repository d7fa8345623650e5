/*
 * Shows a rename dialog for a video record and applies the new name off the UI thread. The field
 * is filled in with the title up to its last dot, and the OK button checks the trimmed text. Under
 * scoped storage the rename goes through the video content URI for the record's id; otherwise it
 * goes through renameFile on the record's path. After either route, onRenamed runs on the UI
 * thread and the dialog closes.
 */
package app.dialog

import android.content.ContentValues
import android.provider.MediaStore.MediaColumns
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.getExtension
import app.billing.purchase.getParentPath
import app.billing.purchase.getTrimmedText
import app.billing.purchase.isValidName
import app.billing.purchase.renameFile
import app.billing.purchase.ViewUtils
import app.billing.purchase.showDialog
import app.billing.purchase.showSoftInput
import app.billing.purchase.toVideoContentUri
import app.model.VideoRecord
import com.qualedex.record.zoom.R
import java.io.File

class RecordRenameDialog(
    private val activity: AppCompatActivity,
    private val record: VideoRecord,
    private val onRenamed: () -> Unit
) {
    init {
        val view = activity.layoutInflater.inflate(R.layout.dialog_rename_recording, null)
        // With title "clip.final.mp4" the field shows "clip.final". A null title passes null text
        // to the field.
        view.findViewById<EditText>(ViewIds.et_rename_record_title)!!.setText(record.title?.substringBeforeLast('.'))

        // Null button listeners, plus the handler attached later to the button itself, keep the
        // dialog open when a name is rejected.
        val alertDialog = AlertDialog.Builder(activity)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, null)
            .create()

        activity.showDialog(view, alertDialog, R.string.rename) {
            view.findViewById<EditText>(ViewIds.et_rename_record_title)!!.run {
                alertDialog.showSoftInput(this)
            }

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                view.findViewById<EditText>(ViewIds.et_rename_record_title)!!.run renameField@{
                    val newName = getTrimmedText()
                    // Each failed check shows a toast and returns only from the run block, so the
                    // dialog stays up.
                    if (newName.isEmpty()) {
                        ViewUtils.showToast(activity, activity.getString(R.string.please_enter_name))
                        return@renameField
                    }
                    if (!newName.isValidName()) {
                        ViewUtils.showToast(activity, activity.getString(R.string.invalid_name))
                        return@renameField
                    }
                    ViewUtils.runInBackground {
                        if (ViewUtils.isScopedStorage()) {
                            val extension = record.title.getExtension()
                            // The record's extension is added back exactly once: for a ".mp4"
                            // title, "trip" and "trip.mp4" both become "trip.mp4".
                            val newFileName = newName.removeSuffix(".$extension") + ".$extension"
                            val values = ContentValues().apply {
                                // TITLE keeps only the text before the first dot of the typed
                                // name.
                                put(MediaColumns.TITLE, newName.substringBefore('.'))
                                put(MediaColumns.DISPLAY_NAME, newFileName)
                            }
                            activity.contentResolver.update(record.id.toLong().toVideoContentUri(), values, null, null)
                        } else {
                            val oldPath = record.path
                            val extension = record.title.getExtension()
                            val newFileName = newName.removeSuffix(".$extension") + ".$extension"
                            // The new file stays in the old file's parent folder; only its name
                            // changes.
                            activity.renameFile(oldPath, File(oldPath.getParentPath(), newFileName).absolutePath)
                        }
                        // onRenamed runs before the dismiss, once either branch has returned.
                        activity.runOnUiThread {
                            onRenamed()
                            alertDialog.dismiss()
                        }
                    }
                }
            }
        }
    }
}
