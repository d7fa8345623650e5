/*
 * Handles the OK press of a screenshot rename dialog. It checks the typed name, renames on a
 * background thread, then returns to the UI thread to notify and close. Under scoped storage the
 * media store row for the record's id gets a new title and display name. Otherwise the file is
 * renamed on disk within its own folder.
 */
package app.dialog

import android.content.ContentValues
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.EditText
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.getExtension
import app.billing.purchase.getParentPath
import app.billing.purchase.getTrimmedText
import app.billing.purchase.getMediaStoreScreenshotUri
import app.billing.purchase.isValidName
import app.billing.purchase.renameFile
import app.billing.purchase.ViewUtils
import com.qualedex.record.zoom.R
import java.io.File

class FileRenameClickListener(
    private val setup: RenameScreenshotDialogSetup
) : View.OnClickListener {

    override fun onClick(view: View) {
        val newName = setup.dialogView.findViewById<EditText>(ViewIds.et_rename_record_title).getTrimmedText()
        // An empty or invalid name shows a toast and returns early, so nothing runs in the
        // background.
        if (newName.isEmpty()) {
            ViewUtils.showToast(setup.renameDialog.activity, setup.renameDialog.activity.getString(R.string.please_enter_name))
            return
        }
        if (!newName.isValidName()) {
            ViewUtils.showToast(setup.renameDialog.activity, setup.renameDialog.activity.getString(R.string.invalid_name))
            return
        }
        ViewUtils.runInBackground {
            val record = setup.renameDialog.record
            if (ViewUtils.isScopedStorage()) {
                val extension = record.title.getExtension()
                // The old extension is always kept: with title "shot.png", both "beach" and
                // "beach.png" become "beach.png".
                val newFileName = newName.removeSuffix(".$extension") + ".$extension"
                val values = ContentValues().apply {
                    // The title stops at the first dot, so "my.trip" is stored as "my".
                    put(MediaColumns.TITLE, newName.substringBefore('.'))
                    put(MediaColumns.DISPLAY_NAME, newFileName)
                }
                setup.renameDialog.activity.contentResolver.update(
                    getMediaStoreScreenshotUri(record.id.toLong()),
                    values,
                    null,
                    null
                )
            } else {
                val oldPath = record.path
                val extension = record.title.getExtension()
                val newFileName = newName.removeSuffix(".$extension") + ".$extension"
                val newPath = File(oldPath.getParentPath(), newFileName).absolutePath
                setup.renameDialog.activity.renameFile(oldPath,newPath)
            }
            // Notifies and dismisses on the UI thread once either branch has returned.
            setup.renameDialog.activity.runOnUiThread {
                setup.renameDialog.onRenamed()
                setup.dialog.dismiss()
            }
        }
    }
}
