/*
 * Shows the success toast, passing true, when the media scanner reports completion, ignoring the
 * path and uri.
 */
package app.service

import android.media.MediaScannerConnection
import android.net.Uri
import com.qualedex.record.zoom.service.FloatingService

class MediaScanListener(private val service: FloatingService) : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        service.showSuccessToast(true)
    }
}
