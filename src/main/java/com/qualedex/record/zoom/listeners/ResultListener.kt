package com.qualedex.record.zoom.listeners

/**
 * Receives the outcome of a step as one value.
 */
interface ResultListener {
    fun onResult(value: Any?)
}
