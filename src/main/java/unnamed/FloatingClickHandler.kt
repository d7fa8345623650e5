/*
 * Handles clicks on FloatingService's floating controls, with action picking among collapsing or
 * restoring the icon, starting or stopping recording, pausing or opening MainActivity, and
 * requesting a screenshot. Each path reads and writes the service's shared flags isIconCollapsed,
 * isSnapEnabled and isRecording, and actions 1 to 3 call resetFloatingIcon first. Any other action
 * throws NullPointerException.
 */
package unnamed

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.service.RecordPermissionCallback
import app.billing.purchase.ViewUtils
import app.billing.purchase.isPauseSupported
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.service.FloatingService

// The action selects which floating button this listener serves.
class FloatingClickHandler(val action: Int, val service: FloatingService) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                service.run {
                    // A collapsed icon is restored and the button toggled; otherwise the icon
                    // collapses only while isSnapEnabled is set, and that flag is cleared at the
                    // end of the branch.
                    if (isIconCollapsed) {
                        resetFloatingIcon()
                        toggleFloatingButton()
                    } else if (isSnapEnabled) {
                        isIconCollapsed = true
                        floatingView?.animate()?.cancel()
                        val layoutParam1 = floatingView?.layoutParams as WindowManager.LayoutParams
                        val layoutParam2 = childView?.layoutParams as WindowManager.LayoutParams
                        // If the icon sits right of half the display width, for example x 700 on a
                        // 1080-wide display, the child anchors to the end edge with right-to-left
                        // layout.
                        if (layoutParam1.x > displaySize.x / 2) {
                            layoutParam2.gravity = Gravity.TOP or Gravity.END
                            childView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
                        } else {
                            layoutParam2.gravity = Gravity.TOP or Gravity.START
                            childView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
                        }
                        layoutParam2.x = ViewUtils.dpToPx(56)
                        childView?.let { ViewUtils.refreshView(it) }
                        // Vertically centers the child on the icon: with icon y 300, height 120
                        // and child height 80, y becomes 300 + 60 - 40 = 320.
                        layoutParam2.y =
                            layoutParam1.y + floatingView!!.height / 2 - childView!!.height / 2
                        if (childView != null && childView!!.isAttachedToWindow) {
                            windowManager.updateViewLayout(childView, layoutParam2)
                        }
                        floatingImage.setImageResource(R.drawable.ic_close_white_vector)
                        isSnapEnabled = false
                    }
                }
            }
            1 -> {
                service.resetFloatingIcon()
                service.run {
                    if (isRecording) {
                        stopRecording()
                        toggleFloatingButton()
                    } else {
                        // The flag is set before the permission request with code 0 is made, and
                        // the callback is built around the service itself.
                        isRecording = true
                        val callback = RecordPermissionCallback(this)
                        requestPermission(0, callback)
                    }
                }
            }
            2 -> {
                service.resetFloatingIcon()
                service.run {
                    toggleFloatingButton()
                    if (isRecording && isPauseSupported()) {
                        pauseRecording()
                    } else {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            3 -> {
                service.resetFloatingIcon()
                service.run {
                    toggleFloatingButton()
                    requestScreenshot()
                }
            }
            else -> throw NullPointerException()
        }
    }
}
