/*
 * Drives one pass of a pre-recording check once the window first gains focus: it asks for the
 * microphone permission, or opens the screen-capture consent screen, or goes straight to the sound
 * checks. The consent result is kept in IntentHolder.intent, so later runs skip that screen. The
 * sound checks probe the microphone with AudioRecord and may show a no-sound dialog, a headphone
 * dialog or neither. Each dialog has a "do not show" checkbox saved in shared preferences. Apart
 * from the permission request, which is handed to AudioPermissionCallback, each path ends by
 * finishing the activity and calling PermissionCallbackHolder.callback.
 */
package com.qualedex.record.zoom

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.app.ActivityCompat
import app.billing.AudioPermissionCallback
import app.billing.purchase.PermissionCallbackHolder
import app.billing.purchase.IntentHolder
import app.billing.purchase.ViewUtils
import app.billing.purchase.getPrefs
import app.billing.purchase.isAudio
import app.billing.purchase.isPermissionCheckNeeded
import app.billing.purchase.shouldShowHeadphoneWarning
import app.billing.purchase.skipSoundWarnings

/**
 * Runs the audio-permission and screen-capture-consent steps, then always finishes and reports
 * through PermissionCallbackHolder.callback: true to go on, false when the user cancels.
 */
class PermissionActivity : Activity() {

    /**
     * Read from the ACT_TYPE extra and 0 when it is absent: 0 gives a 50 ms start delay and any
     * other value 200 ms, and 1 skips the no-sound warning.
     */
    private var actType = 0
    /**
     * Set only while a permission request is pending; onRequestPermissionsResult invokes it with
     * whether the first result was granted.
     */
    private var resultCallback: ((isGranted: Boolean) -> Unit)? = null
    private var projectionManager: MediaProjectionManager? = null
    /**
     * Makes the focus handler start the flow only once, so focus coming back later, for example
     * after a dialog closes, does not restart it.
     */
    private var firstFocus = true
    private var soundAvailable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        actType = intent.getIntExtra("com.qualedex.record.zoom.ACT_TYPE", 0)
        projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus && firstFocus) {
            firstFocus = false
            val delay = if (actType == 0) {
                50L
            } else {
                200L
            }
            Handler(Looper.getMainLooper()).postDelayed({
                // Order of checks: a needed permission check comes first; with no stored consent
                // the system consent screen starts under request code 72; only with stored consent
                // do the sound checks run here.
                if (isPermissionCheckNeeded()) {
                    requestAudioPermission(this@PermissionActivity)
                } else if (IntentHolder.intent == null) {
                    startActivityForResult(projectionManager!!.createScreenCaptureIntent(), 72)
                } else {
                    soundAvailable = canRecordSound()
                    // Unlike the consent-result path, this path does not consult
                    // skipSoundWarnings; with actType 1 or isAudio false the no-sound warning is
                    // skipped.
                    if (actType != 1 && isAudio(this)) {
                        if (!soundAvailable) {
                            showNoSoundWarning()
                            // The no-sound dialog takes over from here, and its buttons finish the
                            // activity and report the result.
                            return@postDelayed
                        }
                    }
                    if (isAudio(this) && shouldShowHeadphoneWarning()) {
                        showHeadphoneWarning {
                            finish()
                            PermissionCallbackHolder.callback?.invoke(true)
                        }
                    } else {
                        finish()
                        PermissionCallbackHolder.callback?.invoke(true)
                    }
                }
            }, delay)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 72) {
            // Declining consent finishes and reports false, leaving IntentHolder.intent untouched.
            if (resultCode == RESULT_CANCELED) {
                finish()
                PermissionCallbackHolder.callback?.invoke(false)
                return
            }

            // Consent is stored only if none is held yet: the returned data and the result code go
            // as extras of a new Intent under RECORDER_INTENT_DATA and RECORDER_INTENT_RESULT.
            if (IntentHolder.intent == null) {
                IntentHolder.intent = Intent()
                IntentHolder.intent?.putExtra("RECORDER_INTENT_DATA", data)
                IntentHolder.intent?.putExtra("RECORDER_INTENT_RESULT", resultCode)
            }
            // Same three-way choice as the focus path, after a fixed 200 ms, but here
            // skipSoundWarnings suppresses both dialogs.
            Handler(Looper.getMainLooper()).postDelayed({
                soundAvailable = canRecordSound()
                if (actType != 1 && isAudio(this) && !soundAvailable && !skipSoundWarnings()) {
                    showNoSoundWarning()
                } else if (isAudio(this) && shouldShowHeadphoneWarning() && !skipSoundWarnings()) {
                    showHeadphoneWarning {
                        finish()
                        PermissionCallbackHolder.callback?.invoke(true)
                    }
                } else {
                    finish()
                    PermissionCallbackHolder.callback?.invoke(true)
                }
            }, 200L)
        }
    }

    // Tries to open and start the microphone to see whether sound can be recorded
    private fun canRecordSound(): Boolean {
        val prefs = getPrefs(this)
        var result = true
        // Once the user ticks "do not show" on the no-sound dialog, NO_SOUND_WARNING is false, the
        // probe is skipped and the result is true, so that warning stays hidden.
        if (prefs.getBoolean("NO_SOUND_WARNING", true)) {
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                44100
            )
            // A recorder not STOPPED before starting, or not RECORDING after startRecording,
            // counts as no sound; any exception returns false, and finally releases the recorder
            // on every path.
            try {
                if (recorder.recordingState != AudioRecord.RECORDSTATE_STOPPED) {
                    result = false
                }
                recorder.startRecording()
                if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop()
                    result = false
                }
                recorder.stop()
            } catch (e: Exception) {
                return false
            } finally {
                recorder.release()
            }
        }
        return result
    }

    /**
     * Cancel and back-press cancel both report false, while "record without sound" moves on to the
     * headphone check; however the dialog closes, NO_SOUND_WARNING is saved as the opposite of the
     * checkbox.
     */
    private fun showNoSoundWarning() {
        val checkBoxView = View.inflate(this, R.layout.checkbox_do_not_show, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog).create()
        dialog.setTitle("How to record with sound")
        dialog.setMessage("1. Leave the meeting or video call\n2. Start the recorder\n3. Rejoin the meeting or video call")
        dialog.setView(checkBoxView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel),
            CancelClickListener(dialog, this, checkBoxView)
        )
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.record_without_sound),
            RecordWithoutSoundClickListener(dialog, this, checkBoxView)
        )
        dialog.setOnCancelListener {
            finish()
            PermissionCallbackHolder.callback?.invoke(false)
        }
        dialog.show()
        // Attached after show, and still runs for button presses and for cancel, since cancelling
        // also dismisses the dialog.
        dialog.setOnDismissListener {
            val isChecked = checkBoxView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked
            getPrefs(this).edit().putBoolean("NO_SOUND_WARNING", !isChecked).apply()
        }
    }

    /**
     * Public so RecordWithoutSoundClickListener can call it. Confirm and back-press both finish
     * and run the callback, so this dialog informs but never stops the flow; closing it saves
     * HEADPHONE_WARNING as the opposite of the checkbox.
     */
    fun showHeadphoneWarning(callback: () -> Unit) {
        val checkBoxView = View.inflate(this, R.layout.checkbox_do_not_show, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog).create()
        dialog.setTitle("Warning")
        dialog.setMessage("Please remove the headphone if you want to record with sound.")
        dialog.setView(checkBoxView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.i_understand),
            ConfirmClickListener(dialog, this, checkBoxView, callback)
        )
        dialog.setOnCancelListener {
            finish()
            callback()
        }
        dialog.show()
        dialog.setOnDismissListener {
            val isChecked = checkBoxView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked
            getPrefs(this).edit().putBoolean("HEADPHONE_WARNING", !isChecked).apply()
        }
    }

    /**
     * Clears any earlier callback so a stale one cannot fire; if the permission is already granted
     * the callback runs at once, otherwise it waits in resultCallback for the answer to request
     * 61.
     */
    private fun askPermission(requestCode: Int, callback: (isGranted: Boolean) -> Unit) {
        resultCallback = null
        if (ViewUtils.hasPermission(this, requestCode)) {
            callback(true)
        } else {
            resultCallback = callback
            ActivityCompat.requestPermissions(this, arrayOf(ViewUtils.getPermissionName(requestCode)), 61)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 61) {
            // An empty result array invokes nothing and leaves resultCallback set.
            if (grantResults.isNotEmpty()) {
                resultCallback?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            }
        }
    }

    private companion object {
        fun requestAudioPermission(activity: PermissionActivity) {
            // 2 (the microphone) is the code passed to hasPermission and getPermissionName.
            activity.askPermission(2, AudioPermissionCallback(activity))
        }
    }
}
