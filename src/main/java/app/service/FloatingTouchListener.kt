/*
 * Moves the floating view with the finger and tests each position against the close target. On
 * ACTION_DOWN it restores full opacity and scale, records the window position and raw touch point,
 * clears the view's translation and re-enables snapping. Each ACTION_MOVE offsets the window by
 * the finger's travel, reveals the close image once per drag, and checks the new position against
 * a box around the close image. A drop inside that box hides the views and calls
 * ViewUtils.stopDelayed with 250 ms. ACTION_UP hides the close button and calls snapToEdge with
 * the release x, unless the icon is collapsed or a reposition is pending. Every branch returns
 * false, so this listener never consumes the event.
 */
package app.service

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.billing.purchase.ViewUtils
import app.billing.purchase.getFloatingIconX
import com.qualedex.record.zoom.service.FloatingService
import kotlin.math.abs
import kotlin.math.max

/**
 * Drags the floating view by its layoutParams and checks for a drop on the close image positioned
 * by closeParams.
 */
class FloatingTouchListener(
    private val service: FloatingService,
    private val layoutParams: WindowManager.LayoutParams,
    private val closeParams: WindowManager.LayoutParams
) : View.OnTouchListener {

    /**
     * These hold the window position and raw screen touch point captured at ACTION_DOWN, so each
     * move is measured from the start of the drag rather than from the previous event.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                service.floatingView?.apply {
                    this.alpha = 1.0f
                    this.scaleX = 1.0f
                    this.scaleY = 1.0f
                }

                service.isSnapEnabled = true

                initialX = layoutParams.x
                initialY = layoutParams.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY

                service.floatingView!!.translationX = 0f

                return false
            }

            MotionEvent.ACTION_MOVE -> {

                // collapsed icon restrict moving
                if (service.isIconCollapsed) {
                    return false
                }

                // Travel beyond 10 px on either axis turns snapping off. For example, moving from
                // (100,200) to (105,215) gives max(5,15)=15, which is over 10.
                if (max(abs(event.rawX - initialTouchX), abs(event.rawY - initialTouchY)) > 10) {
                    service.isSnapEnabled = false
                }

                // calculate the new position
                layoutParams.apply {
                    // For example, initialX 300 with rawX moving from 500 to 560 gives a new x of
                    // 360.
                    x = initialX + (event.rawX - initialTouchX).toInt()
                    y = initialY + (event.rawY - initialTouchY).toInt()
                }

                // update the UI layout
                try {
                    service.floatingView?.apply {
                        // The layout is only updated while the view is attached, and exceptions
                        // from the update are ignored so that dragging continues.
                        if (isAttachedToWindow) {
                            service.windowManager?.updateViewLayout(service.floatingView, layoutParams)
                        }
                    }
                } catch (ignore: Exception) {
                }

                // display drop off image(x)
                if (!service.isCloseShown) {

                    // Setting this flag stops the close image from being re-shown and re-animated
                    // on every later move event of the same drag.
                    service.isCloseShown = true

                    service.closeImage?.apply {
                        animate().cancel()
                        ViewUtils.showView(this)
                        animate().scaleY(1f)

                    }
                    service.closeImage?.animate()?.scaleX(1f)
                }

                val closeImage = service.closeImage!!
                // check whether the floating view is over the close image
                val xMin = closeParams.x - closeImage.width / 3
                val xMax = closeImage.width / 2 + closeParams.x

                val yMin = closeParams.y - closeImage.width / 3
                val yMax = closeImage.width / 2 + closeParams.y

                if (xMin <= layoutParams.x && xMax >= layoutParams.x
                    && yMin <= layoutParams.y && yMax >= layoutParams.y
                ) {
                    // Setting needsReposition here makes the ACTION_UP branch skip its own
                    // snapToEdge and animation.
                    service.needsReposition = true
                    service.snapToEdge(getFloatingIconX(service))
                    service.childView?.let { ViewUtils.setInvisible(it) }
                    service.floatingView?.let { ViewUtils.setInvisible(it) }
                    service.closeImage?.let { ViewUtils.setInvisible(it) }
                    service.hideCloseButton()

                    ViewUtils.stopDelayed(service, 250L)
                }

                return false
            }

            MotionEvent.ACTION_UP -> {
                service.hideCloseButton()

                if (!service.isIconCollapsed && !service.needsReposition) {
                    service.snapToEdge(event.rawX.toInt())
                    service.animateFloatingButton()
                }

                return false
            }
        }

        return false
    }
}
