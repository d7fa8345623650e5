/*
 * Shows a dialog that asks for a folder name under a given parent path, checks the name, creates
 * the folder and passes the new path to the callback. All work runs from the constructor: the
 * layout is inflated, the parent path is shown, and once showDialog presents the dialog the name
 * field gets the keyboard and the OK button gets its own handler. The folder is made either
 * through the document helpers or through java.io.File, chosen by needsDocumentApi for the new
 * path. Both routes end in finishCreate when they succeed.
 */
package app.dialog

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.createDocumentFolder
import app.billing.purchase.findDocumentFile
import app.billing.purchase.getDisplayPath
import app.billing.purchase.getFileName
import app.billing.purchase.getParentPath
import app.billing.purchase.getTrimmedText
import app.billing.purchase.isValidName
import app.billing.purchase.needsDocumentApi
import app.billing.purchase.showDialog
import app.billing.purchase.showSoftInput
import app.billing.purchase.showToast
import com.qualedex.record.zoom.R
import java.io.File

class CreateFolderDialog(
    private val activity: AppCompatActivity,
    private val path: String,
    private val callback: (path: String) -> Unit
) {
    init {
        val view = activity.layoutInflater.inflate(R.layout.dialog_create_new_folder, null)
        // Trailing slashes collapse to exactly one, so a display path of "/storage/Music//" is
        // shown as "/storage/Music/".
        view.findViewById<TextView>(ViewIds.folder_path)!!.text = activity.getDisplayPath(path).trimEnd('/') + "/"
        // Both buttons get null listeners here. The OK handler is attached later to the button
        // itself, so the dialog stays open when a name is rejected instead of closing on every
        // press.
        val alertDialog = AlertDialog.Builder(activity)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, null)
            .create()
        activity.showDialog(view, alertDialog, R.string.create_new_folder) {
            view.findViewById<EditText>(ViewIds.folder_name)!!.run {
                alertDialog.showSoftInput(this)
            }
            // getButton returns null until the dialog is shown, so the handler is attached inside
            // the showDialog callback.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                view.findViewById<EditText>(ViewIds.folder_name)!!.run folderName@{
                    val trimmedName = getTrimmedText()
                    // The checks run in order: empty, then invalid, then already present. Each
                    // failure shows a toast and returns only from the run block, which leaves the
                    // dialog open for another try.
                    if (trimmedName.isEmpty()) {
                        activity.showToast(R.string.please_enter_name)
                        return@folderName
                    }
                    if (!trimmedName.isValidName()) {
                        activity.showToast(R.string.invalid_name)
                        return@folderName
                    }
                    if (File(path, trimmedName).exists()) {
                        activity.showToast(R.string.name_taken)
                        return@folderName
                    }
                    // For path "/sdcard/DCIM" and name "Clips" this gives "/sdcard/DCIM/Clips".
                    val newPath = path + "/" + trimmedName
                    // Any exception thrown while starting either route is shown as its text in a
                    // toast, and the dialog stays open.
                    try {
                        if (activity.needsDocumentApi(newPath)) {
                            // A false result shows nothing. On success the folder is looked up
                            // again under its parent, and it counts as created only if that entry
                            // is found.
                            activity.createDocumentFolder(newPath) { isSuccess ->
                                if (isSuccess) {
                                    try {
                                        if (activity.findDocumentFile(newPath.getParentPath())
                                                ?.findFile(newPath.getFileName()) != null
                                        ) {
                                            finishCreate(alertDialog, newPath)
                                        } else {
                                            activity.showToast(R.string.unknown_error_occurred)
                                        }
                                    } catch (e: SecurityException) {
                                        // A SecurityException from the lookup becomes a toast, and
                                        // the dialog stays open.
                                        activity.showToast(e.toString())
                                    }
                                }
                            }
                        } else {
                            // mkdirs also returns false when the directory already exists, and
                            // that case falls through to the error toast.
                            if (File(newPath).mkdirs()) {
                                finishCreate(alertDialog, newPath)
                            } else {
                                activity.showToast(R.string.unknown_error_occurred)
                            }
                        }
                    } catch (e: Exception) {
                        activity.showToast(e.toString())
                    }

                }
            }
        }
    }

    /**
     * The callback gets the path with its trailing slashes removed, and it runs before the dialog
     * is dismissed.
     */
    private fun finishCreate(alertDialog: AlertDialog, newPath: String) {
        callback(newPath.trimEnd('/'))
        alertDialog.dismiss()
    }


}
