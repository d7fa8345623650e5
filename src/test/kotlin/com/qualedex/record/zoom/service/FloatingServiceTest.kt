/*
 * Covers the floating recorder service: the overlay bubble, recording and screenshots through
 * PermissionActivity's capture consent, notification buttons, permission warnings, recorder sizing
 * and the timers. Tests start the service with startService, answer the consent with
 * answerPermission, and advance the main looper with idle or waitUntil, since the service's work
 * is posted with delays or finishes on other threads. setUp clears the static holders, grants
 * overlay and microphone access and registers a new FakeMediaStore, so the rows and descriptors a
 * test reads come only from that test. FramePlanes gives ImageReader frames a readable plane, and
 * BusyMic makes starting the microphone fail.
 */
package com.qualedex.record.zoom.service

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioRecord
import android.media.Image
import android.media.MediaRecorder
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import app.billing.purchase.PermissionCallbackHolder
import app.billing.purchase.IntentHolder
import app.billing.purchase.getPrefs
import app.service.RecordingCountdownTimer
import app.service.RecordingTimerTask
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.NotificationActivity
import com.qualedex.record.zoom.PermissionActivity
import com.qualedex.record.zoom.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSettings
import testing.FakeMediaStore
import testing.waitUntil
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/** The planes of a frame made on the reader's surface: RGBA rows without padding. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FramePlanes : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * The SurfaceImage this shadow stands for; its width and height size the plane.
     */
    @RealObject
    lateinit var image: Image

    /**
     * Ignores numPlanes, format and usage and always returns an array of exactly one plane. For a
     * 320x470 image the plane has a row stride of 1280 bytes, a pixel stride of 4 and a
     * zero-filled direct buffer of 601600 bytes.
     */
    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val type = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        // SurfacePlane is found by its parameter count. In the call below, the enclosing image is
        // its first argument, followed by row stride, pixel stride and buffer.
        val ctor = type.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        val buffer = ByteBuffer.allocateDirect(image.width * image.height * 4)
        return java.lang.reflect.Array.newInstance(type, 1)
            .also { java.lang.reflect.Array.set(it, 0, ctor.newInstance(image, image.width * 4, 4, buffer)) }
    }
}

/** A microphone that another app holds: starting it fails. */
@Implements(AudioRecord::class)
class BusyMic {
    /**
     * Returns a status other than success in place of the native start, so an AudioRecord never
     * enters the recording state.
     */
    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int) = -38
}

@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getPrefs afresh on the application.
     */
    private val prefs get() = getPrefs(app)
    /**
     * Set anew in setUp before each test.
     */
    private lateinit var store: FakeMediaStore

    @Before
    fun setUp() {
        // Both holders are static. Clearing them keeps an intent or callback set by an earlier
        // test from answering this test's consent.
        IntentHolder.intent = null
        PermissionCallbackHolder.callback = null
        // Overlay and microphone access are already granted when the service and
        // PermissionActivity check them.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        store = FakeMediaStore.register()
    }

    /**
     * Runs the main looper's due tasks while moving its clock forward by ms. With 0 it runs only
     * what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Uses start id 1. The idle afterwards lets work posted during creation run before the test
     * inspects views.
     */
    private fun startService(): FloatingService =
        Robolectric.buildService(FloatingService::class.java).create().startCommand(0, 1).get().also { idle() }

    /**
     * Calls onStartCommand directly with start id 2, so "ACT_PAUSE" arrives as
     * "com.qualedex.record.zoom.ACT_PAUSE" without passing through a notification or activity.
     */
    private fun send(s: FloatingService, action: String) =
        s.onStartCommand(Intent("com.qualedex.record.zoom.$action"), 0, 2)

    private fun nextActivity(type: Class<*>): Intent {
        // Pops the oldest started activity. The !! fails on an intent that has no component.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    // Runs the PermissionActivity that the service started and answers the capture consent.
    private fun answerPermission(granted: Boolean, intent: Intent = nextActivity(PermissionActivity::class.java)): PermissionActivity {
        // The default argument pops the PermissionActivity the service started. Tests that launch
        // the activity themselves pass their own intent. Window focus and 200 ms of looper time
        // let the activity ask for consent.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, intent)
            .setup().windowFocusChanged(true).get()
        idle(200)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The activity's request for result is answered with RESULT_OK or RESULT_CANCELED and an
        // empty data intent.
        shadowOf(activity).receiveResult(consent.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        // Empties the queue, so a later nextActivity sees only activities started after the
        // answer.
        shadowOf(app).clearNextStartedActivities()
        // Gives the answer 200 ms of main-looper time to be acted on before the caller checks.
        idle(200)
        return activity
    }

    /**
     * The last notification passed to startForeground.
     */
    private fun foreground(s: FloatingService): Notification = shadowOf(s).lastForegroundNotification

    // Clicks a button of the notification's own layout, which sends its ACT_NOTIFICATION code.
    private fun clickNotification(s: FloatingService, id: Int) {
        // Prefers notification id 23 and falls back to the foreground one when the manager holds
        // none under that id. apply inflates the RemoteViews into a throwaway FrameLayout so the
        // button can be clicked.
        val n = shadowOf(s.notificationManager).getNotification(23) ?: foreground(s)
        n.contentView.apply(app, FrameLayout(app)).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Down and event times and meta state are 0; the coordinates are passed as given.
     */
    private fun touch(v: View, action: Int, x: Int, y: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    private fun recorder(s: FloatingService): ShadowMediaRecorder = shadowOf(s.mediaRecorder)

    /**
     * Five recorder values in a fixed order, compared as one list: width, height, bit rate, frame
     * rate, audio source.
     */
    private fun settings(s: FloatingService) =
        with(recorder(s)) { listOf(videoWidth, videoHeight, videoEncodingBitRate, videoFrameRate, audioSource) }

    @Test
    fun bubbleAttachesOpensPanelDragsSnapsAndDropOnCloseStopsService() {
        val s = startService()
        val bubble = s.floatingView!!
        listOf(bubble, s.childView!!, s.closeImage!!, s.countdownText!!).forEach { assertTrue(it.isAttachedToWindow) }
        val params = bubble.layoutParams as WindowManager.LayoutParams
        // The bubble starts at x equal to the display width, at the right edge.
        assertEquals(s.displaySize.x, params.x)
        // One click opens the panel pinned to top-end; the next click hides it.
        bubble.performClick()
        assertEquals(View.VISIBLE, s.childView!!.visibility)
        assertEquals(android.view.Gravity.TOP or android.view.Gravity.END, (s.childView!!.layoutParams as WindowManager.LayoutParams).gravity)
        bubble.performClick()
        assertEquals(View.GONE, s.childView!!.visibility)
        // After 2.5 s without a touch, the bubble is expected to fade to alpha 0.6.
        idle(2500)
        assertEquals(0.6f, bubble.alpha, 0.01f)
        // 320x470 turns to 470x320: x 320 -> 470, snapped to the right edge; y 235 -> 160; and back.
        RuntimeEnvironment.setQualifiers("+land")
        // The service is handed the new configuration directly after the qualifier change.
        s.onConfigurationChanged(app.resources.configuration)
        assertTrue(params.x > 235)
        assertEquals(160, params.y)
        // The snapped x is saved as FLOATING_ICON_X.
        assertEquals(params.x, prefs.getInt("FLOATING_ICON_X", -1))
        RuntimeEnvironment.setQualifiers("+port")
        s.onConfigurationChanged(app.resources.configuration)
        assertEquals(235, params.y)

        val x = params.x
        // A drag from (300, 200) to (100, 260) moves the window 200 to the left. On release it
        // settles at x 0, the left edge, and both coordinates are saved.
        touch(bubble, MotionEvent.ACTION_DOWN, 300, 200)
        touch(bubble, MotionEvent.ACTION_MOVE, 100, 260)
        assertEquals(x - 200, params.x)
        touch(bubble, MotionEvent.ACTION_UP, 100, 260)
        assertEquals(0, params.x)
        assertEquals(0, prefs.getInt("FLOATING_ICON_X", -1))
        assertEquals(params.y, prefs.getInt("FLOATING_ICON_Y", -1))

        val close = s.closeImage!!.layoutParams as WindowManager.LayoutParams
        // Moving the bubble onto the close image's window position, without lifting, leaves the
        // service running at first. The service stops itself only after 250 ms.
        touch(bubble, MotionEvent.ACTION_DOWN, 0, params.y)
        touch(bubble, MotionEvent.ACTION_MOVE, close.x, close.y)
        assertFalse(shadowOf(s).isStoppedBySelf)
        idle(250)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun recordThroughPermissionActivityWithCountdownPausesAndStopSaves() {
        // Every setting is a string except AUDIO. ORIENTATION "2" asks for landscape output, and
        // COUNTDOWN "3" delays the start by three seconds.
        prefs.edit().putString("RESOLUTION", "720").putString("BIT_RATE", "6000000").putString("FRAME_RATE", "60")
            .putString("ORIENTATION", "2").putString("COUNTDOWN", "3").putBoolean("AUDIO", true).apply()
        val s = startService()
        send(s, "ACT_RECORD")
        answerPermission(true)
        // 320x470 screen: 720 * 470 / 320 = 1057.5, made even; landscape output on a portrait screen.
        val rec = recorder(s)
        // The recorder gets 720 wide and 1058 high. The resolution string is given height first,
        // and the same string is stored in the saved row.
        assertEquals(listOf(720, 1058, 6000000, 60, MediaRecorder.AudioSource.MIC), settings(s))
        assertEquals("1058x720", s.resolution)
        // After consent the recorder is only prepared while the countdown shows. 3000 ms later it
        // records, and the foreground notification switches to the recording layout.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, rec.state)
        assertEquals(View.VISIBLE, s.countdownText!!.visibility)
        idle(3000)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.state)
        assertEquals(R.layout.notification_recording, foreground(s).contentView.layoutId)

        // ACT_PAUSE toggles: the first send pauses, the second resumes.
        send(s, "ACT_PAUSE")
        assertTrue(s.isPaused)
        send(s, "ACT_PAUSE")
        assertFalse(s.isPaused)

        // The shadow recorder writes no output, so the test creates the file at videoPath before
        // stopping.
        File(s.videoPath).writeText("video")
        send(s, "ACT_STOP")
        // A step of 0 spins the looper without moving its clock while saving runs on another
        // thread. The popup then appears with is_video true and a MediaStore video URI.
        waitUntil(0) { shadowOf(app).peekNextStartedActivity() != null }
        val popup = nextActivity(NotificationActivity::class.java)
        assertTrue(popup.getBooleanExtra("is_video", false))
        assertTrue(popup.getStringExtra("path")!!.startsWith("content://media/external_primary/video/"))
        // Exactly one row is inserted, and the one descriptor opened for it has been closed.
        assertEquals("1058x720", store.rows.single().getAsString(MediaStore.Video.Media.RESOLUTION))
        assertFalse(store.opened.single().fileDescriptor.valid())
    }

    @Test
    fun cancelDiscardsTheRecording() {
        // With COUNTDOWN "0" no idling past a countdown is needed before recording.
        prefs.edit().putString("COUNTDOWN", "0").apply()
        val s = startService()
        send(s, "ACT_RECORD")
        answerPermission(true)
        assertTrue(s.isRecording)
        val video = File(s.videoPath).apply { writeText("video") }
        // Cancelling deletes the file and releases the recorder on another thread, and no row is
        // inserted.
        send(s, "ACT_CANCEL")
        waitUntil(0) { !video.exists() && s.mediaRecorder == null }
        assertFalse(s.isRecording)
        assertTrue(store.rows.isEmpty())
    }

    @Test
    @Config(shadows = [FramePlanes::class])
    fun screenshotFrameIsSavedAsJpegAndOpensThePopup() {
        val s = startService()
        // The screenshot button asks for consent with ACT_TYPE 1. peek leaves the intent queued so
        // answerPermission can pop it.
        clickNotification(s, R.id.nt_screenshot)
        assertEquals(1, shadowOf(app).peekNextStartedActivity().getIntExtra("com.qualedex.record.zoom.ACT_TYPE", 0))
        answerPermission(true)
        // After consent the path ends in .jpg and the bubble is hidden.
        assertTrue(s.screenshotPath.endsWith(".jpg"))
        assertEquals(View.GONE, s.floatingView!!.visibility)
        // No projection device here: the frame comes from the reader that the projection would fill.
        s.setupScreenshotReader()
        val surface = s.imageReader!!.surface
        // Locking and posting a canvas on the reader's surface yields one frame. FramePlanes
        // supplies its plane.
        surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(Color.RED) })
        idle()
        val bytes = File(s.screenshotPath).readBytes()
        // A JPEG file starts with the bytes FF D8.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        waitUntil(0) { shadowOf(app).peekNextStartedActivity() != null }
        val popup = nextActivity(NotificationActivity::class.java)
        assertFalse(popup.getBooleanExtra("is_video", true))
        // Exactly one row is inserted with MIME type image/jpeg, and its descriptor has been
        // closed.
        assertEquals("image/jpeg", store.rows.single().getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertFalse(store.opened.single().fileDescriptor.valid())
    }

    @Test
    fun notificationCodesDoTheirActions() {
        prefs.edit().putString("COUNTDOWN", "0").putBoolean("AUDIO", false).apply()
        val s = startService()
        // While idle, the foreground notification uses the floating layout.
        assertEquals(R.layout.notification_floating, foreground(s).contentView.layoutId)
        clickNotification(s, R.id.nt_record)
        // The record button marks the service as recording before the consent is answered.
        assertTrue(s.isRecording)
        answerPermission(true)
        clickNotification(s, R.id.nt_pause_recording)
        assertTrue(s.isPaused)
        // While paused, the pause button on notification 23 shows the resume string.
        val paused = shadowOf(s.notificationManager).getNotification(23).contentView.apply(app, FrameLayout(app))
        assertEquals(app.getString(R.string.resume), paused.findViewById<TextView>(R.id.nt_pause_recording).text)
        clickNotification(s, R.id.nt_screenshot)
        // A screenshot during recording still asks for consent with ACT_TYPE 1. The request is
        // popped but not answered.
        assertEquals(1, nextActivity(PermissionActivity::class.java).getIntExtra("com.qualedex.record.zoom.ACT_TYPE", 0))
        // Stopping clears isRecording at once, releases the recorder later and brings back the
        // floating layout.
        clickNotification(s, R.id.nt_stop_recording)
        assertFalse(s.isRecording)
        waitUntil(0) { s.mediaRecorder == null }
        assertEquals(R.layout.notification_floating, foreground(s).contentView.layoutId)

        clickNotification(s, R.id.nt_settings)
        // Settings opens MainActivity with ACT_FRAGMENT 2; home opens it without that extra.
        assertEquals(2, nextActivity(MainActivity::class.java).getIntExtra("com.qualedex.record.zoom.ACT_FRAGMENT", 0))
        clickNotification(s, R.id.nt_home)
        assertFalse(nextActivity(MainActivity::class.java).hasExtra("com.qualedex.record.zoom.ACT_FRAGMENT"))
        val bubble = s.floatingView!!
        // Close detaches the bubble and the countdown text and stops the service.
        clickNotification(s, R.id.nt_close)
        assertFalse(bubble.isAttachedToWindow)
        assertFalse(s.countdownText!!.isAttachedToWindow)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun permissionActivityReportsFalseOnRefusedConsent() {
        var answer: Boolean? = null
        PermissionCallbackHolder.callback = { answer = it }
        // The test passes its own intent, since no service started the activity. On refusal the
        // callback gets false, the activity finishes and IntentHolder stays null.
        val activity = answerPermission(false, Intent(app, PermissionActivity::class.java))
        assertEquals(false, answer)
        assertTrue(activity.isFinishing)
        assertNull(IntentHolder.intent)
    }

    @Test
    @Config(shadows = [BusyMic::class])
    fun permissionActivityWarningsStoreTheirDoNotShowBoxes() {
        var answer: Boolean? = null
        PermissionCallbackHolder.callback = { answer = it }
        // A non-null holder intent, a wired headset and a busy microphone lead to two dialogs in
        // turn: the no-sound warning, then the headphone warning.
        IntentHolder.intent = Intent()
        @Suppress("DEPRECATION")
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().windowFocusChanged(true).get()
        idle(100)
        for (button in listOf(R.string.record_without_sound, R.string.i_understand)) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<CheckBox>(R.id.checkbox).isChecked = true
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            assertEquals(app.getString(button), positive.text)
            positive.performClick()
            idle()
        }
        assertEquals(true, answer)
        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("NO_SOUND_WARNING", true))
        assertFalse(prefs.getBoolean("HEADPHONE_WARNING", true))
    }

    @Test
    @Config(shadows = [BusyMic::class])
    fun permissionActivityWarnsOfABusyMicAfterTheFirstConsent() {
        // With AUDIO on and the microphone busy, the first consent is followed by the no-sound
        // dialog.
        prefs.edit().putBoolean("AUDIO", true).apply()
        answerPermission(true, Intent(app, PermissionActivity::class.java))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.record_without_sound), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    fun recorderSizeFollowsAspectAndRotationAndNegativeRatesReset() {
        // The negative rates are replaced with 4000000 and 30 and written back to preferences.
        // With AUDIO off the audio source is 0.
        prefs.edit().putString("RESOLUTION", "720").putString("BIT_RATE", "-1").putString("FRAME_RATE", "-5")
            .putString("ORIENTATION", "1").putString("COUNTDOWN", "0").putBoolean("AUDIO", false).apply()
        val s = startService()
        // 720x1560 screen: 720 * 1560 / 720 rounds down to 1559, made even.
        s.startRecording(Intent())
        assertEquals(listOf(720, 1560, 4000000, 30, 0), settings(s))
        assertEquals("4000000", prefs.getString("BIT_RATE", null))
        assertEquals("30", prefs.getString("FRAME_RATE", null))
        // After a 90-degree rotation the next start swaps the recorder size to 1560x720, while the
        // resolution string reads 720x1560.
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay).setRotation(Surface.ROTATION_90)
        s.startRecording(Intent())
        assertEquals(listOf(1560, 720), settings(s).take(2))
        assertEquals("720x1560", s.resolution)
    }

    @Test
    fun elapsedTimerSkipsPausedTicksAndCountdownRoundsUp() {
        val s = startService()
        // Two ticks, one of them while paused, count a single elapsed second.
        val tick = RecordingTimerTask(s)
        tick.run()
        s.isPaused = true
        tick.run()
        assertEquals(1, s.elapsedSeconds)
        // Remaining milliseconds are rounded up to whole seconds: 2500 shows "3" and 999 shows
        // "1".
        val countdown = RecordingCountdownTimer(s, 3000, 1000)
        countdown.onTick(2500)
        assertEquals("3", s.countdownText!!.text.toString())
        countdown.onTick(999)
        assertEquals("1", s.countdownText!!.text.toString())
    }
}
