/*
 * Deletes one file with plain file access and reports the outcome, handing off to SafDeleteTask
 * when the path needs document access.
 */
package app.billing.purchase

import android.app.Activity
import app.model.FileItem
import java.io.File

class DeleteFileTask(

    private val activity: Activity,

    private val fileItem: FileItem,

    private val useSaf: Boolean,

    private val callback: ((Boolean) -> Unit)?

) : () -> Unit {

    override fun invoke() {
        val path = fileItem.path
        val file = File(path)
        val absolutePath = file.absolutePath
        val internalStoragePath = getInternalStoragePath(activity)

        // Unwritable files under internal storage fail at once; this callback runs on the calling
        // thread.
        if (absolutePath.startsWith(internalStoragePath) && !file.canWrite()) {
            callback?.invoke(false)
            return
        }

        // Removable-storage paths never use File.delete; a missing file has length 0 and counts as
        // deleted.
        val deleted = if (isOnRemovableStorage(activity, path)) {
            false
        } else {
            (!file.exists() && file.length() == 0L) || file.delete()
        }

        if (deleted) {
            activity.removeFromMediaStore(path)
            activity.runOnUiThread(NotifyTrueRunnable(callback))
        } else {

            // deleted is false here, so only SD-card paths with useSaf can skip the document
            // route.
            val needsSafDelete = if (isInSdCard(activity, file.absolutePath) && useSaf) {
                !canDeleteFile(file)

            } else {

                !deleted
            }


            // SafDeleteTask reports from here on, so the return avoids a second report.
            if (needsSafDelete && isSafRequired(activity, path)) {
                deleteWithSaf(activity, path, SafDeleteTask(activity, fileItem, useSaf,
                    callback))
                return
            }
            activity.runOnUiThread(NotifyFalseRunnable(callback))


        }
    }

}
