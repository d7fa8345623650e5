/*
 * Runs a floating overlay (a bubble, a child button panel, a close target and a countdown label)
 * and drives screen recording and screenshots through MediaProjection. Commands arrive as intent
 * actions in onStartCommand, as an int extra on the notification broadcast handled by
 * actionReceiver, and as clicks on the overlay views. Recording and screenshots both begin with
 * requestPermission, which parks a callback in PermissionCallbackHolder and opens
 * PermissionActivity. startRecording builds a MediaRecorder and a VirtualDisplay that feeds it,
 * while stopRecording finishes the file on a background thread and releases the projection. Fields
 * such as isRecording, isPaused and elapsedSeconds are shared with the timer, touch and click
 * helpers and are reported to the UI through EventBus.
 */
package com.qualedex.record.zoom.service

import org.greenrobot.eventbus.EventBus
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import android.provider.Settings
import android.system.ErrnoException
import android.util.SparseIntArray
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import unnamed.FloatingClickHandler
import app.model.CountHolder
import app.model.ExitApplicationEvent
import app.model.RecordingStoppedEvent
import app.model.ScreenshotTakenEvent
import app.model.SelectionState
import app.model.VisibilityState
import app.service.FloatingTouchListener
import app.service.MediaScanListener
import app.service.NoOpScanListener
import app.service.ProjectionStartCallback
import app.service.RecordPermissionCallback
import app.service.RecordingCountdownTimer
import app.service.RecordingTimerTask
import app.service.StopProjectionRunnable
import app.service.CancelRecordingTask
import app.billing.purchase.PermissionCallbackHolder
import app.billing.purchase.ViewUtils
import app.billing.purchase.getBitRate
import app.billing.purchase.getCountdown
import app.billing.purchase.getFloatingIconX
import app.billing.purchase.getFloatingIconY
import app.billing.purchase.getFrameRate
import app.billing.purchase.getOrientation
import app.billing.purchase.getParentPath
import app.billing.purchase.getPrefs
import app.billing.purchase.getResolution
import app.billing.purchase.getSaveRecordingsFolder
import app.billing.purchase.isAudio
import app.billing.purchase.isHideFloatRecording
import app.billing.purchase.isPauseSupported
import app.billing.purchase.setFloatingIconX
import app.billing.purchase.setFloatingIconY

import com.qualedex.record.zoom.utils.AppHelper
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.NotificationActivity
import com.qualedex.record.zoom.PermissionActivity
import com.qualedex.record.zoom.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer

import kotlin.math.max
import kotlin.math.min

class FloatingService : Service() {
    /**
     * Views of the recording notification. startRecording creates them, or pauseRecording does if
     * they are still null, and pauseRecording edits the pause button in place before re-posting.
     */
    var recordingNotificationView: RemoteViews? = null
    /**
     * Real display size used for screenshots. It is set by setupScreenshotReader and read by
     * ScreenshotListener for row padding, so it must exist before the first frame arrives.
     */
    var captureSize: Point? = null
    /**
     * Receives screenshot frames. The orientation listener replaces it whenever the display
     * rotation changes.
     */
    var imageReader: ImageReader? = null

    var mediaProjectionManager: MediaProjectionManager? = null
    /**
     * One projection serves both recording and screenshots. stopRecordingResources stops it, and
     * ScreenshotListener asks for it to be stopped only when no recording is running.
     */
    var mediaProjection: MediaProjection? = null
    lateinit var windowManager: WindowManager

    /**
     * Null until the first onStartCommand that carries none of the handled actions. Because
     * addView is skipped without overlay permission, code checks isAttachedToWindow before relying
     * on its layout params.
     */
    var floatingView: View? = null
    /**
     * These lateinit views are set only together with floatingView in onStartCommand, which is why
     * other methods test ::floatingText.isInitialized before touching floatingText, floatingImage
     * or the childIV views.
     */
    lateinit var floatingImage: ImageView
    lateinit var floatingText: TextView

    var childView: View? = null
    lateinit var childIV1: ImageView
    lateinit var childIV2: ImageView
    lateinit var childIV3: ImageView

    /**
     * Drop target shown while the bubble is dragged. hideCloseButton hides it and scales it to
     * zero.
     */
    var closeImage: ImageView? = null
    var countdownText: TextView? = null

    /**
     * Set to true as soon as a recording is requested, before permission is granted, so repeated
     * record requests are ignored while one is pending. stopRecording and ACT_CANCEL clear it.
     */
    var isRecording = false
    /**
     * Fires RecordingTimerTask once per second while recording. Both stopRecording and ACT_CANCEL
     * cancel it.
     */
    var timer: Timer? = null
    var mediaRecorder: MediaRecorder? = null
    /**
     * Built in startRecording as dir/name.mp4. Under scoped storage dir is cacheDir, and
     * saveVideoToMediaStore later copies the file into MediaStore.
     */
    var videoPath = ""
    /**
     * Output size as "WxH", decided by the orientation preference in startRecording and written to
     * the MediaStore RESOLUTION column.
     */
    var resolution = ""
    /**
     * JPEG path that ScreenshotListener writes and that saveImageToMediaStore and scanScreenshot
     * read back.
     */
    var screenshotPath = ""
    lateinit var notificationManager: NotificationManager
    lateinit var notificationBuilder: NotificationCompat.Builder
    var virtualDisplay: VirtualDisplay? = null
    /**
     * Kept so stopRecordingResources can unregister the same instance that startRecording
     * registered.
     */
    var projectionCallback: ProjectionCallback? = null

    /**
     * The service is used only in started mode; binding yields no interface.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Re-reads the display size and, if the bubble is attached, collapses the panel, rescales the
     * bubble position, snaps it to an edge and re-centres the close target.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // windowManager is set in onCreate; this guard covers a configuration change arriving
        // before that.
        if (!::windowManager.isInitialized) return
        windowManager.defaultDisplay.getRealSize(displaySize)
        if (floatingView != null && floatingView!!.isAttachedToWindow &&
            floatingView!!.layoutParams != null) {
            resetFloatingIcon()
            val iconParams = floatingView?.layoutParams as WindowManager.LayoutParams
            // Scaling uses the new size with integer division. After rotating from 1080x2400 to
            // 2400x1080, x = 1000 becomes 1000*2400/1080 = 2222 and y = 500 becomes 500*1080/2400
            // = 225.
            iconParams.x = iconParams.x * displaySize.x / displaySize.y
            iconParams.y = iconParams.y * displaySize.y / displaySize.x
            windowManager.updateViewLayout(floatingView, iconParams)
            // snapToEdge picks the side from the scaled x and saves the final position to
            // preferences.
            snapToEdge(iconParams.x)
            val closeParams = closeImage?.layoutParams as WindowManager.LayoutParams
            // Horizontally centred: a 144 px target on a 1080 px wide display gets x = 468.
            closeParams.x = (displaySize.x - closeParams.width) / 2
            // Division happens before multiplication, so a height of 2400 gives 1600, but 1000
            // gives 666 rather than 667.
            closeParams.y = displaySize.y / 3 * 2
            windowManager.updateViewLayout(closeImage, closeParams)
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // notificationView is lateinit and is reused by every later showIdleNotification call, so
        // it must be created here first.
        notificationView = AppHelper.createRemoteViews(this, R.layout.notification_floating)
        notificationBuilder = AppHelper.showIdleNotification(
            this,
            notificationManager,
            notificationView
        )
        windowManager = getSystemService(Context.WINDOW_SERVICE)
                                               as WindowManager
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the
        // notification button intents carrying this action.
        ContextCompat.registerReceiver(
            this,
            actionReceiver,
            IntentFilter("com.qualedex.record.zoom.ACT_NOTIFICATION"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Display rotation index -> degrees
        rotationMap.append(Surface.ROTATION_0, 0)
        rotationMap.append(Surface.ROTATION_90, 90)
        rotationMap.append(Surface.ROTATION_180, 180)
        rotationMap.append(Surface.ROTATION_270, 270)
        // Rebuilds the screenshot pipeline only when the display rotation really changes, so the
        // new reader matches the rotated real size. Sensor events that leave the rotation
        // unchanged are filtered out by lastRotation.
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                val rotation = windowManager.defaultDisplay.rotation
                if (rotation != lastRotation) {
                    lastRotation = rotation
                    try {
                        // The virtual display renders into the reader's surface, so the display is
                        // released before that reader is closed.
                        virtualDisplay?.release()
                        // The old reader's listener is detached and the reader closed before a
                        // new reader replaces it, so it delivers no further frames.
                        imageReader?.setOnImageAvailableListener(null, null)
                        imageReader?.close()
                        // Creates a new reader and a new virtual display on the current
                        // mediaProjection. If mediaProjection is null, virtualDisplay stays null
                        // and no frames arrive.
                        setupScreenshotReader()
                    } catch (exc: Exception) {
                        val error = getString(R.string.cannot_take_screenshot)
                        ViewUtils.showErrorToast(this@FloatingService, error)
                    }
                }
            }
        }
        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onCreate.
        mainHandler = Handler()
    }

    /**
     * Dispatches on the int extra: 1 records, 2 and 8 take a screenshot, 3 opens MainActivity with
     * fragment extra 2, 4 opens MainActivity, 5 exits, 6 toggles pause and 7 stops. A missing
     * extra reads as -1 and matches no branch.
     */
    val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Collapses the notification shade and other system dialogs before the button's action
            // runs.
            sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            when (intent.getIntExtra("com.qualedex.record.zoom.ACT_NOTIFICATION", -1)) {
                1 -> {
                    if (!isRecording) {
                        // The flag is raised before the permission screen opens so that further
                        // taps are dropped while the request is pending.
                        isRecording = true
                        requestPermission(0, RecordPermissionCallback(this@FloatingService))
                    }
                }
                2 -> requestScreenshot()
                3 -> startActivity(
                    Intent(context, MainActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.qualedex.record.zoom.ACT_FRAGMENT", 2))
                4 -> startActivity(
                    Intent(context, MainActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK))
                // Posts the exit event, then removes the four overlay views only if the bubble is
                // attached, since all four are added under the same overlay permission check.
                // Finally the service stops itself.
                5 -> {
                    EventBus.getDefault().post(ExitApplicationEvent())
                    if (floatingView != null && floatingView!!.isAttachedToWindow) {
                        windowManager.removeView(floatingView)
                        windowManager.removeView(childView)
                        windowManager.removeView(closeImage)
                        windowManager.removeView(countdownText)
                    }
                    stopSelf()
                }
                // pauseRecording toggles, so code 6 either pauses or resumes.
                6 -> if (isRecording) pauseRecording()
                7 -> if (isRecording) stopRecording()
                8 -> requestScreenshot()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made in onCreate.
        unregisterReceiver(actionReceiver)
    }

    /**
     * Each handled action returns early. Any other intent, including the null intent of a sticky
     * restart, falls through to build the overlay if needed and apply a pending reposition.
     */
    override fun onStartCommand(intent: Intent?, flags: Int,
                                startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            "com.qualedex.record.zoom.ACT_GET_INFO" -> {
                // Re-sends the elapsed seconds and the recording and paused flags so a newly
                // opened screen can match the service state.
                postElapsedEvent()
                postStateEvents()
                return START_STICKY
            }
            "com.qualedex.record.zoom.ACT_STOP" -> {
                if (isRecording) stopRecording()
                return START_STICKY
            }
            "com.qualedex.record.zoom.ACT_PAUSE" -> {
                if (isRecording) pauseRecording()
                return START_STICKY
            }
            "com.qualedex.record.zoom.ACT_CANCEL" -> {
                // Cancels the timer and clears the flag here; the recorder itself is not touched,
                // and CancelRecordingTask receives the service on a background thread. The idle
                // notification and bubble look are then restored as in stopRecording.
                timer?.cancel()
                isRecording = false
                ViewUtils.runInBackground(CancelRecordingTask(this))
                AppHelper.showIdleNotification(this, notificationManager, notificationView)
                // The overlay views exist only after onStartCommand has built them once.
                if (::floatingText.isInitialized) {
                    ViewUtils.hideView(floatingText)
                    ViewUtils.showView(floatingImage)
                    floatingView?.let { flview -> ViewUtils.showView(flview) }
                    childIV1.setImageResource(R.drawable.ic_record_white_vector)
                    ViewUtils.showView(childIV2)
                    childIV2.setImageResource(R.drawable.ic_home_white_vector)
                }
                return START_STICKY
            }
            "com.qualedex.record.zoom.ACT_RECORD" -> {
                if (!isRecording) {
                    isRecording = true
                    requestPermission(0, RecordPermissionCallback(this))
                }
                return START_STICKY
            }
        }
        // Rebuilds every overlay view when there is no bubble yet or it is detached, for example
        // after code 5 removed it or after overlay permission was missing so addView was skipped.
        if (floatingView == null || floatingView?.isAttachedToWindow == false) {
            floatingView = View.inflate(this, R.layout.layout_floating, null)
            floatingImage = floatingView!!.findViewById(R.id.iv_floating)
            floatingText = floatingView!!.findViewById(R.id.tv_floating)
            childView = View.inflate(this, R.layout.layout_floating_child, null)
            childIV1 = childView!!.findViewById(R.id.iv_child1)
            childIV2 = childView!!.findViewById(R.id.iv_child2)
            childIV3 = childView!!.findViewById(R.id.iv_child3)
            closeImage = View.inflate(this, R.layout.layout_floating_close, null) as ImageView
            countdownText = View.inflate(this, R.layout.layout_floating_countdown, null) as TextView

            // A bubble recreated in the middle of a recording shows the running time instead of
            // the icon.
            if (isRecording) {
                ViewUtils.showView(floatingText)
                ViewUtils.hideView(floatingImage)
            } else {
                ViewUtils.hideView(floatingText)
                ViewUtils.showView(floatingImage)
            }

            windowManager.defaultDisplay.getRealSize(displaySize)
            val textParams = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            textParams.gravity = Gravity.CENTER
            countdownText?.alpha = 0.6f
            countdownText?.let { ViewUtils.hideView(it) }
            // Each addView is gated by overlay permission. Without it the view stays unattached,
            // which the isAttachedToWindow checks elsewhere depend on.
            if (hasOverlayPermission()) windowManager.addView(countdownText, textParams)

            val closeParams = createLayoutParams(ViewUtils.dpToPx(48),
                ViewUtils.dpToPx(48))
            closeParams.x = (displaySize.x - closeParams.width) / 2
            closeParams.y = displaySize.y / 3 * 2
            closeImage?.alpha = 0.6f
            if (hasOverlayPermission()) windowManager.addView(closeImage, closeParams)
            // The close target starts hidden at zero scale.
            hideCloseButton()

            val childParams = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            // The panel is added hidden; the click handlers decide when it appears.
            childView?.let { ViewUtils.hideView(it) }
            if (hasOverlayPermission()) windowManager.addView(childView, childParams)

            val floatingParams = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            // A saved x of -1 means no saved position yet. The default puts the bubble at the
            // right edge, centred vertically, using its current width and height.
            if (getFloatingIconX(this) == -1) {
                setFloatingIconX(this, displaySize.x - floatingView!!.width)
                setFloatingIconY(this, (displaySize.y - floatingView!!.height) / 2)
            }
            floatingParams.x = getFloatingIconX(this)
            floatingParams.y = getFloatingIconY(this)
            if (hasOverlayPermission()) windowManager.addView(floatingView, floatingParams)

            // Schedules the idle shrink and fade of the bubble.
            animateFloatingButton()

            // The touch listener gets both parameter objects so it can move the bubble and compare
            // it against the close target.
            floatingView?.setOnTouchListener(FloatingTouchListener(this,
                floatingParams, closeParams))
            // FloatingClickHandler receives index 0 for the bubble and 1 to 3 for the three panel
            // buttons.
            floatingView?.setOnClickListener(FloatingClickHandler(0, this))
            childIV1.setOnClickListener(FloatingClickHandler(1, this))
            childIV2.setOnClickListener(FloatingClickHandler(2, this))
            childIV3.setOnClickListener(FloatingClickHandler(3, this))
        }
        // When a pending reposition is flagged, the bubble is re-centred vertically with x
        // unchanged, shown with the panel and close target hidden, and the idle animation
        // restarts. The flag is cleared so it applies once.
        if (needsReposition) {
            val fvLparams = floatingView!!.layoutParams as WindowManager.LayoutParams
            setFloatingIconY(this, (displaySize.y - floatingView!!.height) / 2)
            fvLparams.y = getFloatingIconY(this)
            windowManager.updateViewLayout(floatingView!!, fvLparams)
            needsReposition = false
            floatingView?.let { ViewUtils.showView(it) }
            childView?.let { ViewUtils.hideView(it) }
            closeImage?.let { ViewUtils.hideView(it) }
            animateFloatingButton()
        }
        return START_STICKY
    }

    /**
     * CountHolder carries the current elapsedSeconds.
     */
    fun postElapsedEvent() = EventBus.getDefault().post(CountHolder(elapsedSeconds))

    /**
     * VisibilityState carries the recording flag and SelectionState carries the paused flag.
     */
    fun postStateEvents() {
        EventBus.getDefault().post(VisibilityState(isRecording))
        EventBus.getDefault().post(SelectionState(isPaused))
    }

    /**
     * Before Android M there is no runtime overlay permission. Any exception from the check counts
     * as not granted.
     */
    fun hasOverlayPermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try { Settings.canDrawOverlays(this) }
          catch (exc: Exception) { false }
    } else true

    /**
     * Only one request can be pending, because each call overwrites the static callback in
     * PermissionCallbackHolder. Type 1 adds the ACT_TYPE extra and any other type sends none.
     * CLEAR_TOP reuses a PermissionActivity already on top of the task.
     */
    fun requestPermission(
        requestType: Int, callback: (Boolean) -> Unit
    ) {
        PermissionCallbackHolder.callback = callback
        val intent = Intent(this, PermissionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (requestType == 1)
            intent.putExtra("com.qualedex.record.zoom.ACT_TYPE", 1)
        startActivity(intent)
    }

    /**
     * path is either a file path or a content URI string. NEW_TASK is required to start an
     * activity from a service context.
     */
    fun openNotificationActivity(path: String, isVideo: Boolean) {
        val nIntent = Intent(this, NotificationActivity::class.java)
        nIntent.putExtra("path", path)
        nIntent.putExtra("is_video", isVideo)
        nIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(nIntent)
    }

    /**
     * Builds overlay params: TYPE_APPLICATION_OVERLAY from Oreo on and TYPE_PHONE before it.
     * FLAG_NOT_FOCUSABLE leaves key input to the app underneath. START|TOP gravity makes x and y
     * offsets from the top-left corner.
     */
    fun createLayoutParams(width: Int, height: Int): WindowManager.LayoutParams {
        val layoutFlag = if (ViewUtils.isOreoOrLater())
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            width, height, layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.START or Gravity.TOP
        return params
    }

    /**
     * Handles one frame per reader setup: it stops the projection when no recording is running,
     * detaches itself, writes the frame as a JPEG and publishes it.
     */
    inner class ScreenshotListener: ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) {
            var fos: FileOutputStream? = null
            var bitmap: Bitmap? = null
            // The stop runs on captureHandler; if captureHandler is null, nothing is posted.
            if (!isRecording) captureHandler?.post(StopProjectionRunnable(this@FloatingService))
            orientationListener?.disable()
            // Detaching here means later frames from this reader are not delivered to the
            // listener.
            imageReader?.setOnImageAvailableListener(null, null)
            // Frames are processed only while screenshotCount is 0 or 1. At 0 it becomes 1, and
            // the legacy path opens NotificationActivity; at 1 it becomes 2 and that activity is
            // not opened.
            if (screenshotCount > 1) return
            ++screenshotCount
            val image = imageReader?.acquireLatestImage()

            if (image != null) {
                val planes = image.planes
                val buffer = planes[0].buffer
                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride
                // Rows may be padded. With width 1080, pixelStride 4 and rowStride 4352,
                // rowPadding is 32 bytes and the bitmap becomes 1088 px wide, so its rows match
                // the buffer's row length for copyPixelsFromBuffer.
                val rowPadding = rowStride - pixelStride * captureSize!!.x
                bitmap = Bitmap.createBitmap(captureSize!!.x + rowPadding / pixelStride,
                    captureSize!!.y, Bitmap.Config.ARGB_8888)
                bitmap?.copyPixelsFromBuffer(buffer)
                fos = FileOutputStream(screenshotPath)
                // Compressed as JPEG at quality 100 straight into the output file.
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                this@FloatingService.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(File(screenshotPath)))
                )
                // The background work reads the saved file, not the bitmap, so recycling the
                // bitmap below does not affect it. Scoped storage copies the file into MediaStore;
                // otherwise the file is scanned in place.
                ViewUtils.runInBackground {
                    if (ViewUtils.isScopedStorage()) {
                        saveImageToMediaStore()
                    } else {
                        scanScreenshot()
                        if (screenshotCount == 1) {
                            openNotificationActivity(screenshotPath, false)
                        }
                    }
                    EventBus.getDefault().post(ScreenshotTakenEvent())
                }
                floatingView?.let { ViewUtils.showView(it) }
            }
            // Cleanup runs whether or not a frame was acquired. A failed close is only logged.
            fos?.let {
                try {
                    it.close()
                } catch (exc: IOException) {
                    exc.printStackTrace()
                }
            }
            bitmap?.recycle()
            image?.close()
        }
    }

    /**
     * Clears the flag and cancels the timer at once. Stopping, publishing and releasing the
     * recorder run in the background, while the notification and bubble are reset on the calling
     * thread.
     */
    fun stopRecording() {
        isRecording = false
        timer?.cancel()
        // A local copy lets the background block finish this recorder even if mediaRecorder is
        // replaced in the meantime.
        val recorder = mediaRecorder
        if (recorder != null) {
            ViewUtils.runInBackground {
                try {
                    // MediaRecorder.stop throws if no valid data was recorded. The catch below
                    // then releases the recorder, deletes the partial file and shows a toast.
                    recorder.stop()
                    recorder.reset()
                    recorder.release()
                    mediaRecorder = null
                    // Under scoped storage the recording sits in cacheDir and is copied into
                    // MediaStore; otherwise it is scanned at its own path.
                    if (ViewUtils.isScopedStorage()) {
                        saveVideoToMediaStore()
                    } else {
                        MediaScannerConnection.scanFile(
                            applicationContext, arrayOf(videoPath),
                            arrayOf(ViewUtils.getMimeType(videoPath)), MediaScanListener(this))
                        openNotificationActivity(videoPath, true)
                    }
                } catch (exc: Exception) {
                    recorder.release()
                    mediaRecorder = null
                    File(videoPath).delete()
                    ViewUtils.showToast(this, getString(R.string.cannot_save_recording))
                }
                // Runs after both the success path and the failure path, and the state events are
                // posted from the background thread.
                stopRecordingResources()
                postStateEvents()
                EventBus.getDefault().post(RecordingStoppedEvent())
            }
        }
        // If mediaRecorder is null, only this UI reset and the counter reset below happen.
        AppHelper.showIdleNotification(this, notificationManager, notificationView)
        if (::floatingText.isInitialized) {
            ViewUtils.hideView(floatingText)
            ViewUtils.showView(floatingImage)
            floatingView?.let { flview -> ViewUtils.showView(flview) }
            childIV1.setImageResource(R.drawable.ic_record_white_vector)
            ViewUtils.showView(childIV2)
            childIV2.setImageResource(R.drawable.ic_home_white_vector)
        }
        // Resets the counter, shows the formatted zero time in the bubble and tells listeners.
        elapsedSeconds = 0
        setCountdownText(0)
        postElapsedEvent()
    }

    /**
     * Toggles pause only where it is supported; otherwise isPaused stays as it is, but the
     * notification is still refreshed. Any exception is swallowed, leaving the rest of the update
     * undone.
     */
    fun pauseRecording() {
        try {
            if (isPauseSupported()) {
                if (isPaused) {
                    mediaRecorder?.resume()
                    // While paused the panel button shows the record icon to resume; while running
                    // it shows pause.
                    childIV2.setImageResource(R.drawable.ic_pause_white_vector)
                } else {
                    mediaRecorder?.pause()
                    childIV2.setImageResource(R.drawable.ic_record_white_vector)
                }
                isPaused = !isPaused
            }
            // The notification mirrors the panel: the record icon with "resume" when paused, the
            // pause icon with "pause" when running.
            val drawable = if (isPaused) R.drawable.ic_record_orange_vector
            else R.drawable.ic_pause_orange_vector
            val name = if (isPaused) getString(R.string.resume)
            else getString(R.string.pause)
            if (recordingNotificationView == null) {
                val views = AppHelper.createRemoteViews(this, R.layout.notification_recording)
                recordingNotificationView = views
                notificationBuilder = AppHelper.showRecordingNotification(this, notificationManager, views)
            }
            recordingNotificationView?.setTextViewCompoundDrawablesRelative(
                R.id.nt_pause_recording, 0, drawable, 0, 0)
            recordingNotificationView?.setTextViewText(R.id.nt_pause_recording, name)
            // Re-posting under id 23 replaces the notification that already has that id.
            notificationManager.notify(23, notificationBuilder.build())
            EventBus.getDefault().post(SelectionState(isPaused))
        } catch (ignored: Exception) {}
    }

    /**
     * Snaps to whichever edge is nearer. On a 1080 px display, x = 400 goes to 0 and x = 700 goes
     * to 1080 minus the bubble width.
     */
    fun snapToEdge(x: Int) {
        if (floatingView == null || !floatingView!!.isAttachedToWindow) return
        val fvLparams = floatingView!!.layoutParams as WindowManager.LayoutParams
        if (x <= displaySize.x / 2) fvLparams.x = 0
          else fvLparams.x = displaySize.x - floatingView!!.width
        windowManager.updateViewLayout(floatingView, fvLparams)
        // Saved so that a rebuilt overlay starts at the same place.
        setFloatingIconX(this, fvLparams.x)
        setFloatingIconY(this, fvLparams.y)
    }

    /**
     * While true, animateFloatingButton does nothing; resetFloatingIcon clears it.
     */
    var isIconCollapsed = false
    var needsReposition = false
    var isCloseShown = false
    /**
     * Last Surface rotation constant seen by the orientation listener; it starts at ROTATION_0.
     */
    var lastRotation = 0
    /**
     * Maps Surface rotation constants to degrees. SparseIntArray.get returns 0 for a missing key.
     */
    val rotationMap = SparseIntArray()
    /**
     * Thread for image callbacks and projection stop work. A null handler makes ImageReader call
     * back on the calling thread's looper.
     */
    var captureHandler: Handler? = null
    lateinit var notificationView: RemoteViews
    /**
     * Real display size, including system bars, shared by the layout code. It is refreshed in
     * onStartCommand and onConfigurationChanged.
     */
    val displaySize = Point()
    var orientationListener: OrientationEventListener? = null
    var isSnapEnabled = true
    var isPaused = false
    /**
     * Reset to 0 when a recording starts and when it stops, and posted through CountHolder.
     */
    var elapsedSeconds = 0
    var screenshotCount = 0
    var mainHandler: Handler? = null

    /**
     * Writes the formatted seconds into the bubble text when the overlay exists.
     */
    fun setCountdownText(seconds: Int) {
        if (::floatingText.isInitialized) floatingText.text = ViewUtils.formatTime(seconds)
    }

    /**
     * When the projection stops while a virtual display exists, resources are released on a
     * background thread.
     */
    inner class ProjectionCallback: MediaProjection.Callback() {
        override fun onStop() {
            if (virtualDisplay == null) return
            ViewUtils.runInBackground { stopRecordingResources() }
        }
    }

    /**
     * On stop, it posts to captureHandler to release the display and unregister itself. With no
     * handler, nothing runs.
     */
    inner class ProjectionStopCallback: MediaProjection.Callback() {
        override fun onStop() {
            captureHandler?.post {
                virtualDisplay?.release()
                mediaProjection?.unregisterCallback(this@ProjectionStopCallback)
            }
        }
    }

    /**
     * Builds a reader of the full real size holding up to 2 images. RGBA_8888 gives 4 bytes per
     * pixel, which the listener's ARGB_8888 bitmap expects.
     */
    fun setupScreenshotReader() {
        val density = resources.displayMetrics.densityDpi
        windowManager.defaultDisplay.getRealSize(Point().also { captureSize = it })
        val reader = ImageReader.newInstance(captureSize!!.x,
                                              captureSize!!.y, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        // The display mirrors the screen into the reader's surface at the screen's density.
        virtualDisplay = mediaProjection?.createVirtualDisplay("Screenshot", captureSize!!.x,
                                            captureSize!!.y, density,
                                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                                                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                                            reader.surface, null, null)
        imageReader?.setOnImageAvailableListener(ScreenshotListener(), captureHandler)
    }

    /**
     * Unless the bubble is collapsed, this cancels any running animation, then after 2000 ms moves
     * the bubble 20 px outward, fades it to 0.6 and scales it to 0.7. On a 1080 px display, x =
     * 1000 is past 540, so it moves +20.
     */
    fun animateFloatingButton() {
        floatingView?.let {
            if (it.isAttachedToWindow && hasOverlayPermission()) {
                val fvLparams = it.layoutParams as WindowManager.LayoutParams
                if (!isIconCollapsed) {
                    it.animate().cancel()
                    val animate = it.animate()
                    if (fvLparams.x > displaySize.x / 2) animate.translationX(20f)
                    else animate.translationX(-20f)
                    animate.alpha(0.6f)
                    animate.scaleX(0.7f)
                    animate.scaleY(0.7f)
                    animate.startDelay = 2000
                    animate.start()
                }
            }
        }
    }

    /**
     * floatingImage is lateinit, so callers must run after the overlay has been built.
     */
    fun resetFloatingIcon() {
        isIconCollapsed = false
        childView?.let { ViewUtils.hideView(it) }
        floatingImage.setImageResource(R.drawable.ic_recorder_white_vector)
    }

    /**
     * A panel action or a click on the open bubble has closed the panel: the bubble goes back to
     * its idle look, shrinking and fading again after 2 s.
     */
    fun toggleFloatingButton() {
        animateFloatingButton()
    }

    /**
     * Together with the zero scale, isCloseShown records the hidden state for other helpers.
     */
    fun hideCloseButton() {
        isCloseShown = false
        closeImage?.let { ViewUtils.hideView(it) }
        closeImage?.scaleX = 0f
        closeImage?.scaleY = 0f
    }

    /**
     * With isScoped true, the toast shows the full videoPath; with false, it shows only the
     * display name.
     */
    fun showSuccessToast(isScoped: Boolean) {
        val filename = if (isScoped) videoPath else ViewUtils.getDisplayName(videoPath)
        ViewUtils.showToast(this, String.format(
            getString(R.string.successful_record), filename), Toast.LENGTH_LONG)
    }

    fun requestScreenshot() {
        // Request type 1 adds the ACT_TYPE extra that marks a screenshot request.
        requestPermission(1, ProjectionStartCallback(this))
    }

    /**
     * Inserts a MediaStore row with name, title and MIME type, then copies the bytes from
     * screenshotPath into it. A null insert shows a toast and stops. The new item's URI string is
     * what NotificationActivity receives.
     */
    fun saveImageToMediaStore() {
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val fileFilename = ViewUtils.getDisplayName(screenshotPath)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileFilename)
        values.put(MediaStore.Images.Media.TITLE, fileFilename)
        values.put(MediaStore.Images.Media.MIME_TYPE, ViewUtils.getMimeType(fileFilename))
        val item = contentResolver.insert(collection, values)
        if (item == null) {
            ViewUtils.showToast(this, getString(R.string.unknown_error_occurred))
            return
        }
        val os = contentResolver.openOutputStream(item)
        val inStream = ViewUtils.openInputStream(this, screenshotPath)
        inStream!!.use { os!!.use { inStream.copyTo(os) } }
        openNotificationActivity(item.toString(), false)
    }

    /**
     * Registers the file in place with a listener that does nothing.
     */
    fun scanScreenshot() {
        MediaScannerConnection.scanFile(
            applicationContext, arrayOf(screenshotPath),
            arrayOf(ViewUtils.getMimeType(screenshotPath)), NoOpScanListener)
    }

    /**
     * Builds and prepares the MediaRecorder from the preferences, connects a VirtualDisplay to it
     * and then either starts a countdown or starts recording at once.
     */
    fun startRecording(intent: Intent) {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        recordingNotificationView = AppHelper.createRemoteViews(this, R.layout.notification_recording)
        // dir is a File or a String; both interpolate to a path in videoPath below.
        val dir: Any = if (ViewUtils.isScopedStorage()) {
            cacheDir
        } else {
            val file = File(getSaveRecordingsFolder(this))
            if (!file.exists()) file.mkdir()
            file.absolutePath
        }
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getRealSize(size)
        val rotation = rotationMap.get(wm.defaultDisplay.rotation)
        // Example: a 1080x2400 screen with resolution 720 gives ratio 2.22 and resLength 1600. In
        // portrait that means width 720 and height 1600; at 90 or 270 degrees it means 1600x720.
        val recorderSize = getResolution(this)!!.toInt()
        val ratio = max(size.x, size.y).toDouble() /
                    min(size.x, size.y)
        var resLength = (getResolution(this)!!.toDouble() * ratio).toInt()
        // An odd long side is rounded up by one, for example 1599 becomes 1600.
        if (resLength % 2 == 1) ++resLength
        val isLandscape = rotation != 0 && rotation != 180
        val width = if (isLandscape) max(recorderSize, resLength)
                                             else min(recorderSize, resLength)
        val height = if (isLandscape) min(recorderSize, resLength)
                                               else max(recorderSize, resLength)
        // Probe whether the microphone can be opened right now
        var isAudioMic = false
        // A 44100-byte buffer. If the recorder is not initialized, startRecording throws, and the
        // catch treats the mic as unavailable; finally always releases it.
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT,
            44100)
        try {
            isAudioMic = audio.recordingState == AudioRecord.RECORDSTATE_STOPPED
            audio.startRecording()
            if (audio.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                audio.stop()
                isAudioMic = false
            }
            audio.stop()
        } catch (ignored: Exception) {
            isAudioMic = false
        } finally {
            audio.release()
        }
        // Initialize the mediaRecorder
        val recorder = MediaRecorder()
        // Set the video encoding bit rate
        if (getBitRate(this)!!.toInt() < 0) {
            getPrefs(this).edit().putString("BIT_RATE", "4000000").apply()
        }
        recorder.setVideoEncodingBitRate(getBitRate(this)!!.toInt())
        // The audio source is set only when audio is enabled, the permission check passes and the
        // probe succeeded. Otherwise a toast explains that the mic is busy.
        if (isAudio(this) && ViewUtils.hasPermission(this, 2)) {
            if (isAudioMic) {
                recorder.setAudioSamplingRate(44100)
                recorder.setAudioEncodingBitRate(128000)
                recorder.setAudioChannels(1)
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            } else {
                // Microphone is being used by another app
                ViewUtils.showToast(this, getString(R.string.mic_used_by_other_app))
            }
        }
        // MediaRecorder requires sources before the output format, and the encoders and size after
        // it.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setVideoSize(width, height)
        // Uses the same condition as the audio source above, so either both are set or neither is.
        if (isAudio(this) && ViewUtils.hasPermission(this, 2) && isAudioMic) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        }
        if (getFrameRate(this)!!.toInt() < 0) {
            getPrefs(this).edit().putString("FRAME_RATE", "30").apply()
        }
        recorder.setVideoFrameRate(getFrameRate(this)!!.toInt())
        // 1 = portrait output, 2 = landscape output, otherwise follow the screen
        if (getOrientation(this)!!.toInt() == 1) {
            if (rotation != 0 && rotation != 180) recorder.setOrientationHint(90)
            else recorder.setOrientationHint(0)
            resolution = "${min(width, height)}x${max(width, height)}"
        } else if (getOrientation(this)!!.toInt() == 2) {
            if (rotation != 90 && rotation != 270) recorder.setOrientationHint(90)
            else recorder.setOrientationHint(0)
            resolution = "${max(width, height)}x${min(width, height)}"
        } else {
            recorder.setOrientationHint(0)
            resolution = "${width}x${height}"
        }
        videoPath = "$dir/${ViewUtils.generateFileName()}.mp4"
        // Not in scoped storage and the file is on the SD card
        if (!ViewUtils.isScopedStorage() && ViewUtils.isSdCardFile(this, videoPath)) {
            val doc = ViewUtils.getDocumentFile(
                this, videoPath.getParentPath()
            )?.createFile("", ViewUtils.getDisplayName(videoPath))
            try {
                val fd = contentResolver.openFileDescriptor(doc!!.uri, "w")!!
                recorder.setOutputFile(fd.fileDescriptor)
            } catch (exc: Exception) {
                recorder.setOutputFile(videoPath)
            }
        } else {
            recorder.setOutputFile(videoPath)
        }
        // Assigned before prepare so that stopRecording in the catch blocks can stop and release
        // it.
        mediaRecorder = recorder
        try {
            recorder.prepare()
            // Initialize MediaProjection and create virtualDisplay
            val callback = ProjectionCallback()
            projectionCallback = callback
            mediaProjectionManager = getSystemService(
                Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The projection grant arrives as extras. If data is missing, the swallowed exception
            // leaves mediaProjection unchanged, and if it is null the virtual display is not
            // created.
            val data = intent.getParcelableExtra<Intent>("RECORDER_INTENT_DATA")
            val resultCode = intent.getIntExtra("RECORDER_INTENT_RESULT", -1)
            try {
                mediaProjection = mediaProjectionManager?.getMediaProjection(
                    resultCode,
                    data!!
                )
            } catch (exc: Exception) {}
            mediaProjection?.registerCallback(callback, null)
            // The display has the video size and renders into the recorder's input surface, which
            // exists only after prepare.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "ScreenRecorder", width, height,
                resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder?.surface, null, null)
            floatingView?.let { ViewUtils.hideView(it) }
            // Begin recording
            if (getCountdown(this)!!.toInt() > 0) {
                countdownText?.let { ViewUtils.showView(it) }
                RecordingCountdownTimer(
                    this, getCountdown(this)!!.toLong() * 1000L, 1000L
                ).start()
                return
            }
            animateFloatingButton()
            mediaRecorder?.start()
            isRecording = true
            isPaused = false
            elapsedSeconds = 0
            postElapsedEvent()
            postStateEvents()
            // The first tick comes after 1 s and then every second at a fixed rate.
            timer = Timer()
            timer?.scheduleAtFixedRate(
                RecordingTimerTask(this), 1000L, 1000L)
            if (::floatingText.isInitialized) {
                ViewUtils.showView(floatingText)
                ViewUtils.hideView(floatingImage)
                childIV1.setImageResource(R.drawable.ic_stop_white_vector)
                childIV2.setImageResource(R.drawable.ic_pause_white_vector)
                // The pause button is hidden when the device cannot pause a recording.
                if (!isPauseSupported()) ViewUtils.hideView(childIV2)
            }
            countdownText?.let { ViewUtils.hideView(it) }
            // If the preference asks for it, the bubble stays hidden for the whole recording.
            if (!isHideFloatRecording(this)) {
                floatingView?.let { ViewUtils.showView(it) }
            }
            notificationBuilder = AppHelper.showRecordingNotification(
                this, notificationManager, recordingNotificationView!!)
        } catch (exc: ErrnoException) {
            ViewUtils.showToast(this, getString(R.string.no_space_left_on_device))
            stopRecording()
        } catch (exc: Exception) {
            ViewUtils.showErrorToast(this, exc.toString())
            stopRecording()
        }
    }

    /**
     * Unregistering before stop keeps ProjectionCallback.onStop from running this method a second
     * time. Exceptions from stop are ignored.
     */
    fun stopRecordingResources() {
        virtualDisplay?.release()
        projectionCallback?.let { mediaProjection?.unregisterCallback(it) }
        try { mediaProjection?.stop() }
          catch (ignore: Exception) {}
    }

    /**
     * Same copy-into-MediaStore flow as screenshots, with RESOLUTION added. On success it shows
     * the display-name toast and opens NotificationActivity with the new URI.
     */
    fun saveVideoToMediaStore() {
        val collection = MediaStore.Video.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val fileFilename = ViewUtils.getDisplayName(videoPath)
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileFilename)
        values.put(MediaStore.Video.Media.TITLE, fileFilename)
        values.put(MediaStore.Video.Media.MIME_TYPE,
            ViewUtils.getMimeType(fileFilename))
        values.put(MediaStore.Video.Media.RESOLUTION, resolution)
        val itemUri = contentResolver.insert(collection, values)
        if (itemUri == null) {
            ViewUtils.showToast(this, getString(R.string.unknown_error_occurred))
            return
        }
        val os = contentResolver.openOutputStream(itemUri)
        val inStream = ViewUtils.openInputStream(this, videoPath)
        inStream!!.use { os!!.use { inStream.copyTo(os) } }
        showSuccessToast(false)
        openNotificationActivity(itemUri.toString(), true)
    }
}
