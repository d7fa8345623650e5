/*
 * Receiver for choosing a video record, which may be null, and for dismissal.
 */
package app.ui.callbacks

import app.model.VideoRecord

interface RecordCallback {

    fun onRecordSelected(record: VideoRecord?)

    fun onDismissed()
}
