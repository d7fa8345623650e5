/*
 * Renames a file through its document once a true argument arrives. On success it updates
 * MediaStore rows in the background, scans both paths and passes FinishRenameTask to that scan. On
 * failure it hands itself to DelayedRunnable on the UI thread.
 */
package app.billing.purchase

import android.app.Activity
import android.provider.DocumentsContract
import unnamed.DelayedRunnable
import java.io.File
import java.io.FileNotFoundException

class RenameFileTask(

    val activity: Activity, val oldPath: String, val callback: ((Boolean) -> Unit)?, val newPath: String

) : (Boolean) -> Unit {

    override fun invoke(
        result: Boolean

    ) {

        // A false argument ends here, and the callback is not called.
        if (result) {
            val oldFileDocument = activity.findDocumentFile(oldPath)

            // The document must exist and agree with the local File on whether it is a directory.
            if (oldFileDocument != null && File(oldPath).isDirectory == oldFileDocument.isDirectory) {
                try {
                    try {
                        // Only the file name of newPath is passed, so the document keeps its
                        // parent.
                        DocumentsContract.renameDocument(
                            activity.applicationContext.contentResolver,
                            oldFileDocument.uri,
                            newPath.getFileName()
                        )
                    } catch (e: FileNotFoundException) {
                        // Reported by the catch below, like any other failed rename.
                        throw e
                    }
                    val task1 = UpdateMediaStoreTask(activity, newPath, oldPath)
                    ensureBackgroundThread(task1)
                    val task2 = FinishRenameTask(this)
                    activity.scanFiles(listOf(oldPath, newPath), task2)

                } catch (e: Exception) {
                    // Any failure, including a missing document, shows the message and then posts
                    // DelayedRunnable with 1.
                    activity.run {
                        showErrorToast(e.toString())
                        runOnUiThread(DelayedRunnable(1 , this@RenameFileTask))
                    }

                }

            } else {
                activity.run {
                    runOnUiThread(DelayedRunnable(0, this@RenameFileTask))
                }

            }
        }

    }

}
