/*
 * Handles the screen-capture permission result by preparing a screenshot session on the service.
 * When permission is granted, it resets the screenshot count and picks an output folder. Under
 * scoped storage that is the cache dir; otherwise it is the screenshot folder, created if missing.
 * It then hides the floating view and builds a generated .jpg path. Next it obtains a
 * MediaProjection from the data and result code stored in IntentHolder.intent. Only if a
 * projection exists does it set up the reader, enable orientation tracking and register the stop
 * callback. A denial, or a folder that cannot be created, shows the cannot_take_screenshot toast.
 */
package app.service

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import app.billing.purchase.IntentHolder
import app.billing.purchase.ViewUtils
import app.billing.purchase.getSaveScreenshotFolder
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.service.FloatingService
import java.io.File

class ProjectionStartCallback(private val service: FloatingService) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            // IntentHolder.intent must already be set when permission is granted, because a null
            // value throws here.
            val intent = IntentHolder.intent!!

            service.screenshotCount = 0

            if (service.captureHandler == null) {
                service.captureHandler = Handler()
            }

            val outputFolder = if (ViewUtils.isScopedStorage()) {
                service.cacheDir
            } else {
                val folder = File(service.getSaveScreenshotFolder())

                // If the folder is missing and mkdirs fails, the method returns before hiding the
                // view or touching the projection.
                if (folder.exists() || folder.mkdirs()) {
                    folder.absolutePath
                } else {
                    ViewUtils.showToast(service, service.getString(R.string.cannot_take_screenshot))
                    return
                }
            }

            service.floatingView?.let { ViewUtils.hideView(it) }
            service.screenshotPath = "$outputFolder/" + ViewUtils.generateFileName() + ".jpg"

            val data = intent.getParcelableExtra<Intent>("RECORDER_INTENT_DATA")
            // The result code defaults to -1 when the extra is absent.
            val resultCode = intent.getIntExtra("RECORDER_INTENT_RESULT", -1)

            service.mediaProjectionManager =
                service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

            // Failures from getMediaProjection are ignored, and mediaProjection then keeps
            // whatever value it had before.
            try {
                if (data != null) {
                    service.mediaProjection = service.mediaProjectionManager!!.getMediaProjection(resultCode, data)
                }
            } catch (ignore: Exception) {
            }

            if (service.mediaProjection != null) {
                service.setupScreenshotReader()
                service.orientationListener?.apply {
                    if (canDetectOrientation()) {
                        enable()
                    }
                }
                service.mediaProjection?.registerCallback(service.ProjectionStopCallback(), null)
            }
        } else {
            ViewUtils.showToast(service, service.getString(R.string.cannot_take_screenshot))
        }
    }
}
