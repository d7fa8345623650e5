package com.qualedex.record.zoom

import android.app.Activity
import android.os.Bundle
import com.qualedex.record.zoom.events.StopRequestZoomEvent
import m.a.a.c_2

/**
 * Shows no layout. It only passes a StopRequestZoomEvent to c_2.b().f, then finishes.
 */
class BufferActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        c_2.b().f(StopRequestZoomEvent())
        super.onCreate(savedInstanceState)
        finish()
    }
}
