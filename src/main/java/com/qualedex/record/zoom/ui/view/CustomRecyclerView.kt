package com.qualedex.record.zoom.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.ui.gallery.ItemDragListener

/**
 * A RecyclerView whose rows can be selected by dragging: after a long press starts the drag, every
 * row the finger moves over is reported to the drag listener until the finger lifts.
 */
class CustomRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private var dragListener: ItemDragListener? = null
    private var dragStart = NO_POSITION
    private var lastDragged = NO_POSITION

    fun setupDragListener(listener: ItemDragListener?) {
        dragListener = listener
    }

    fun setDragSelectActive(position: Int) {
        dragStart = position
        lastDragged = position
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (dragStart != NO_POSITION) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val child = findChildViewUnder(ev.x, ev.y)
                    val position = if (child == null) NO_POSITION else getChildAdapterPosition(child)
                    if (position != NO_POSITION && position != lastDragged) {
                        lastDragged = position
                        dragListener?.onItemsDragged(dragStart, position)
                    }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragStart = NO_POSITION
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
