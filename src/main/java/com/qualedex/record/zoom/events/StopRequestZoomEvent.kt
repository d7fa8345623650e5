package com.qualedex.record.zoom.events

/**
 * Posted by BufferActivity to ask for the running recording to stop.
 */
class StopRequestZoomEvent
