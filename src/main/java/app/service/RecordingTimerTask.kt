/*
 * Runs on the Timer thread each second. While paused it does nothing; otherwise it increments
 * elapsedSeconds, updates the text through mainHandler and posts the elapsed event.
 */
package app.service

import com.qualedex.record.zoom.service.FloatingService
import java.util.TimerTask

class RecordingTimerTask(private val service: FloatingService) : TimerTask() {

    override fun run() {
        if (service.isPaused) {
            return
        }

        service.elapsedSeconds++

        service.mainHandler?.post {
            service.setCountdownText(service.elapsedSeconds)
        }

        service.postElapsedEvent()
    }
}
