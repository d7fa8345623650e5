package app.ui.gallery

import android.provider.MediaStore
import app.billing.purchase.ViewUtils
import java.io.File

/**
 * Deletes the selected recordings once the user confirmed, the way ScreenshotAdapter deletes
 * screenshots: MediaStore rows by id, else the files; then the list drops them, or is loaded
 * again when none is left.
 */
class DeleteSelectedRecordsAction(private val adapter: RecordAdapter) : () -> Unit {
    override fun invoke() {
        val activity = adapter.activity
        ViewUtils.runInBackground {
            if (adapter.selectedIds.isNotEmpty()) {
                val toRemove = adapter.getSelectedRecords()
                val removedSelection = adapter.snapshotSelection()
                if (ViewUtils.isScopedStorage()) {
                    val externalUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    toRemove.forEach { record ->
                        activity.contentResolver.delete(externalUri, "${MediaStore.Video.VideoColumns._ID} = ?", arrayOf(record.id.toString()))
                    }
                } else {
                    toRemove.forEach { record ->
                        ViewUtils.deleteFile(activity, ViewUtils.getFileUri(File(record.path), activity))
                    }
                }
                activity.runOnUiThread {
                    adapter.records.removeAll(toRemove)
                    if (adapter.records.isEmpty()) {
                        adapter.refreshListener.onDismissed()
                        adapter.refreshItems()
                    } else {
                        adapter.notifyRemoved(removedSelection)
                    }
                }
            }
        }
    }
}
