/*
 * Stops the service's media projection, if one exists.
 */
package app.service

import com.qualedex.record.zoom.service.FloatingService

class StopProjectionRunnable(private val service: FloatingService) : Runnable {

    override fun run() {
        service.mediaProjection?.stop()
    }
}
