package com.qualedex.record.zoom.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Fast scroller beside a CustomRecyclerView: a handle at the list's scroll offset that can be
 * dragged to jump through the list. It shows only when the list is longer than its view.
 */
class CustomScroller(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var recyclerView: CustomRecyclerView? = null
    private var callback: ((Int) -> Unit)? = null
    private var scrollToY = 0
    private val handleHeight = 48 * resources.displayMetrics.density
    private val paint = Paint().apply { color = Color.GRAY }

    /** Places the handle at the list offset y (pixels scrolled from the top). */
    fun setScrollToY(y: Int) {
        scrollToY = y
        invalidate()
    }

    /** callback gets the first visible position after every scroll of the list. */
    fun bindRecyclerView(view: CustomRecyclerView, callback: ((Int) -> Unit)? = null) {
        recyclerView = view
        this.callback = callback
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                onScrolled()
            }
        })
        onContentChanged()
    }

    fun attachTo(view: CustomRecyclerView, updateListener: ((Int) -> Unit)? = null) = bindRecyclerView(view, updateListener)

    /** Measures the list again after its items changed. */
    fun onContentChanged() {
        val view = recyclerView ?: return
        view.post {
            visibility = if (scrollRange(view) > 0) VISIBLE else GONE
            onScrolled()
        }
    }

    fun update() = onContentChanged()

    private fun scrollRange(view: RecyclerView) = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent()

    private fun onScrolled() {
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return
        callback?.invoke(layoutManager.findFirstVisibleItemPosition())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val range = scrollRange(recyclerView ?: return)
        if (range <= 0) return
        val top = (height - handleHeight) * scrollToY.coerceIn(0, range) / range
        canvas.drawRect(0f, top, width.toFloat(), top + handleHeight, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val view = recyclerView ?: return false
        val count = view.adapter?.itemCount ?: 0
        if (count == 0 || event.actionMasked == MotionEvent.ACTION_UP) return true
        val fraction = (event.y / height).coerceIn(0f, 1f)
        (view.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset((fraction * (count - 1)).toInt(), 0)
        return true
    }
}
