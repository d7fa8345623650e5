package com.qualedex.record.zoom

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.billing.purchase.ViewUtils
import app.billing.purchase.getVideoUri

/**
 * Asks before deleting the "path" media (a content URI or a file); returns RESULT_OK once it is
 * deleted, RESULT_CANCELED when the user declines.
 */
class DeleteActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("path") ?: ""
        AlertDialog.Builder(this)
            .setMessage(R.string.proceed_with_deletion)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ViewUtils.deleteFile(this, getVideoUri(path))
                setResult(RESULT_OK)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { finish() }
            .show()
    }
}
