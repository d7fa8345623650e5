/*
 * Rewrites MediaStore rows whose DATA column equals the old path so they point at the new path,
 * and sets their display name and title to the new file name. RenameFileTask runs it through
 * ensureBackgroundThread.
 */
package app.billing.purchase

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore

class UpdateMediaStoreTask(val context: Context,val newPath:String,val oldPath:String) : () -> Unit {


    override fun invoke() {

        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, newPath)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newPath.getFileName())
        values.put(MediaStore.MediaColumns.TITLE, newPath.getFileName())

        val uri = getMediaStoreUri()
        val selection = "${MediaStore.MediaColumns.DATA} = ?"
        val selectionArgs = arrayOf(oldPath)

        // Provider errors are swallowed, so a failed update leaves the old rows as they were and
        // is never reported.
        try {
            context.contentResolver.update(uri, values, selection, selectionArgs)
        } catch (ignored: Exception) {
        }
    }
}
