/*
 * Deletes a file through document access after a permission step. It tries the file's document
 * first and its SD-card document second. It then reports the outcome to the callback on the
 * calling thread.
 */
package app.billing.purchase

import android.app.Activity
import android.provider.DocumentsContract
import app.model.FileItem

class SafDeleteTask(

    private val activity: Activity,

    private val fileItem: FileItem,

    private val useSaf: Boolean,

    private val callback: ((Boolean) -> Unit)?

) : (Boolean) -> Unit {

    override fun invoke(
        result: Boolean

    ) {

        // A false argument reports false without touching storage.
        if (result) {
            val targetDocumentFile = activity.getDocumentFile(fileItem.path)
            // This reads as (document writable) || useSaf; with useSaf true and no document, the
            // !! throws and the catch yields false.
            var deleted = if (targetDocumentFile != null && targetDocumentFile.canWrite() || useSaf) {

                try {
                    DocumentsContract.deleteDocument(
                        activity.contentResolver,
                        targetDocumentFile?.uri!!
                    )

                } catch (e: Exception) {
                    false
                }

            } else {
                false

            }

            if (deleted.not()){
                val sdOtgDocumentFile = activity.getSdCardDocumentFile(fileItem.path)
                // The fallback is used only when its directory flag matches the FileItem.
                if (sdOtgDocumentFile!=null && fileItem.isDirectory==sdOtgDocumentFile.isDirectory) {
                    try {
                        deleted = if (sdOtgDocumentFile.canWrite() || useSaf) {
                            DocumentsContract.deleteDocument(
                                activity.applicationContext.contentResolver,
                                sdOtgDocumentFile.getUri()
                            )
                        } else {
                            false
                        }

                    } catch (e: Exception) {
                        // A failed SD-card delete clears the stored tree URI and SD_CARD_PATH, and
                        // deleted stays false.
                        activity.setTreeUri("")
                        activity.getPrefs().edit()
                            .putString("SD_CARD_PATH", "").apply()
                    }
                }


            }

            if (deleted) {
                // Only a confirmed delete removes the MediaStore entry.
                activity.removeFromMediaStore(fileItem.path)
                callback?.invoke(true)

            } else {
                callback?.invoke(false)
            }
        } else {
            callback?.invoke(false)
        }

    }

}
