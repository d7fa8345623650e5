package app.billing

import android.content.Context
import android.media.projection.MediaProjectionManager
import app.billing.purchase.PermissionCallbackHolder
import com.qualedex.record.zoom.PermissionActivity

/**
 * The answer to PermissionActivity's audio-permission request: granted goes on with the
 * screen-capture consent (request 72), refused finishes and reports false.
 */
class AudioPermissionCallback(private val activity: PermissionActivity) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 72)
        } else {
            activity.finish()
            PermissionCallbackHolder.callback?.invoke(false)
        }
    }
}
