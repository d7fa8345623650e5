package app.service

import org.greenrobot.eventbus.EventBus
import app.model.RecordingStoppedEvent
import com.qualedex.record.zoom.service.FloatingService
import java.io.File

class CancelRecordingTask(private val service: FloatingService) : () -> Unit {

    override fun invoke() {
        // Failures while stopping are swallowed, once the recorder is released, so the cleanup
        // below still runs.
        try {
            // stop recording
            service.mediaRecorder?.apply {
                stop()
                reset()
                release()
            }
        } catch (ignore: Exception) {
            service.mediaRecorder?.release()
        }

        // Cleared even when stopping threw, so a released recorder is never reused.
        service.mediaRecorder = null

        service.stopRecordingResources()

        // delete recorded file
        File(service.videoPath).delete()

        service.postStateEvents()

        EventBus.getDefault().post(RecordingStoppedEvent())
    }
}
