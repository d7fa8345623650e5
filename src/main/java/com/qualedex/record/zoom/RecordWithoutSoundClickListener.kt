/*
 * Handles the no-sound dialog's "record without sound" button: after closing that dialog it either
 * shows the headphone warning, whose callback finishes and reports true, or finishes and reports
 * true at once.
 */
package com.qualedex.record.zoom

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import app.billing.purchase.PermissionCallbackHolder
import app.billing.purchase.shouldShowHeadphoneWarning
import app.billing.purchase.skipSoundWarnings

internal class RecordWithoutSoundClickListener(private val dialog: AlertDialog, private val activity: PermissionActivity, private val view: View) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
        // The headphone warning appears only when shouldShowHeadphoneWarning is true and
        // skipSoundWarnings is false.
        if (activity.shouldShowHeadphoneWarning() && !skipSoundWarnings()) {
            activity.showHeadphoneWarning {
                activity.finish()
                PermissionCallbackHolder.callback?.invoke(true)
            }
        } else {
            activity.finish()
            PermissionCallbackHolder.callback?.invoke(true)
        }
    }
}
