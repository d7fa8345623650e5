/*
 * Button handler that closes the dialog, finishes the activity, then runs the given callback;
 * PermissionActivity uses it for the headphone warning's confirm button.
 */
package com.qualedex.record.zoom

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

internal class ConfirmClickListener(
    private val dialog: AlertDialog,
    private val activity: PermissionActivity,
    private val view: View,
    private val callback: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
        activity.finish()
        callback()
    }
}
