/*
 * Image view that clips its drawing to a rounded rectangle covering the whole view, with a fixed
 * 10-pixel corner radius.
 */
package com.qualedex.record.zoom.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CustomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    val cornerRadius = 10f
    var clipPath: Path = Path()
    var imageBounds: RectF = RectF()

    override fun onDraw(canvas: Canvas) {
        // Rebuilt on every draw from the current size, so a resized view is still clipped to its
        // full bounds.
        imageBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(imageBounds, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
