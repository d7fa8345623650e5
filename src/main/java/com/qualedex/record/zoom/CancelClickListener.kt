/*
 * Button handler for a dialog's cancel choice: it closes the dialog, finishes the activity, then
 * reports false through PermissionCallbackHolder.callback if one is set.
 */
package com.qualedex.record.zoom

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import app.billing.purchase.PermissionCallbackHolder

internal class CancelClickListener(private val dialog: AlertDialog, private val activity: PermissionActivity, private val view: View) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
        PermissionCallbackHolder.callback?.invoke(false)
    }
}
