/*
 * When permission is granted, this starts recording with the intent held in IntentHolder. When it
 * is denied, it clears isRecording, shows a toast and posts a stopped event.
 */
package app.service

import org.greenrobot.eventbus.EventBus
import app.billing.purchase.IntentHolder
import app.billing.purchase.ViewUtils
import app.model.RecordingStoppedEvent
import app.model.VisibilityState
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.service.FloatingService

class RecordPermissionCallback(private val service: FloatingService) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            service.startRecording(IntentHolder.intent!!)
            return
        }

        service.isRecording = false

        ViewUtils.showToast(service, service.getString(R.string.cannot_start_recording))

        EventBus.getDefault().post(RecordingStoppedEvent())

        // isRecording was set to false just above, so the visibility state posted here always
        // carries false.
        EventBus.getDefault().post(VisibilityState(service.isRecording))
    }
}
