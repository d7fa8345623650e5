package com.qualedex.record.zoom.utils

import android.app.Activity
import androidx.core.app.ShareCompat
import app.billing.purchase.ViewUtils

/**
 * The app's helpers under the names the image viewer calls them by.
 */
object AppUtils {
    fun supportsDisplayCutout(): Boolean = app.billing.purchase.supportsDisplayCutout()

    // Shares the picture at path (a content URI or a file) through the system chooser.
    fun shareImage(activity: Activity, path: String, chooserTitle: String?) {
        ShareCompat.IntentBuilder.from(activity)
            .setStream(ViewUtils.getShareUri(activity, path))
            .setType("image/*")
            .setChooserTitle(chooserTitle)
            .startChooser()
    }
}
