/*
 * Runs the countdown before recording. Each tick shows the seconds left, and onFinish starts the
 * recorder. onFinish then marks recording as active and unpaused, resets the elapsed seconds and
 * posts the state events. It also schedules a RecordingTimerTask every second and switches the
 * floating controls to stop and pause icons. Finally it shows the floating view unless it is set
 * to hide while recording, and builds the recording notification. An ErrnoException or
 * IllegalStateException from these steps shows a toast and calls stopRecording.
 */
package app.service

import android.system.ErrnoException
import android.os.CountDownTimer
import app.billing.purchase.ViewUtils
import app.billing.purchase.isHideFloatRecording
import app.billing.purchase.isPauseSupported
import com.qualedex.record.zoom.utils.AppHelper
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.service.FloatingService
import java.util.Timer

class RecordingCountdownTimer(
    private val service: FloatingService,
    millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        // finish counting down, start recording screen
        try {
            service.countdownText?.let { ViewUtils.hideView(it) }
            service.animateFloatingButton()
            // The recorder is started before the state flags are set, so a failure here leaves
            // isRecording unchanged and falls into the catch blocks.
            service.mediaRecorder?.start()
            service.isRecording = true
            service.isPaused = false
            service.elapsedSeconds = 0
            service.postElapsedEvent()
            service.postStateEvents()

            // count the elapsed seconds every second
            service.timer = Timer()
            service.timer?.scheduleAtFixedRate(
                RecordingTimerTask(service),
                1000L, 1000L
            )

            if (service.floatingText != null) {
                ViewUtils.showView(service.floatingText!!)
                ViewUtils.hideView(service.floatingImage!!)
                service.childIV1!!.setImageResource(R.drawable.ic_stop_white_vector)
                service.childIV2!!.setImageResource(R.drawable.ic_pause_white_vector)

                // The pause icon is hidden when isPauseSupported returns false.
                if (!isPauseSupported()) {
                    ViewUtils.hideView(service.childIV2!!)
                }
            }

            // show floating view unless it is set to hide while recording
            if (!isHideFloatRecording(service)) {
                service.floatingView?.let { ViewUtils.showView(it) }
            }

            //show notification
            service.notificationBuilder = AppHelper.showRecordingNotification(
                service,
                service.notificationManager!!,
                service.recordingNotificationView!!
            )

        } catch (e: ErrnoException) {
            ViewUtils.showToast(service, service.getString(R.string.no_space_left_on_device))
            service.stopRecording()

        } catch (e: IllegalStateException) {
            ViewUtils.showErrorToast(service, e.toString())
            service.stopRecording()
        }
    }

    /**
     * Adding 1 rounds partial seconds up: 2400 ms left shows 3, and 400 ms left shows 1.
     */
    override fun onTick(millisUntilFinished: Long) {
        // display the remaining seconds before recording begins
        service.countdownText?.text = (millisUntilFinished / 1000 + 1).toString()
    }
}
