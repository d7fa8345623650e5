/*
 * Receiver for refresh requests and screenshot clicks; the clicked record may be null.
 */
package app.ui.callbacks

import app.model.ScreenshotRecord

interface ListCallback {

    fun onRefresh()

    fun onScreenshotClicked(record: ScreenshotRecord?)
}
