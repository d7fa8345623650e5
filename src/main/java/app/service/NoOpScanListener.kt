/*
 * This scan-completion listener ignores the result, for scans that need no follow-up.
 */
package app.service

import android.media.MediaScannerConnection
import android.net.Uri

object NoOpScanListener : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) = Unit
}
