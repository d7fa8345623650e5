package com.qualedex.record.zoom

import android.app.Activity
import android.os.Bundle
import com.qualedex.record.zoom.events.StopRequestZoomEvent
import org.greenrobot.eventbus.EventBus

/**
 * Shows no layout. It only posts a StopRequestZoomEvent on EventBus, then finishes.
 */
class BufferActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        EventBus.getDefault().post(StopRequestZoomEvent())
        super.onCreate(savedInstanceState)
        finish()
    }
}
