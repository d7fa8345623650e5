/*
 * Reports true on the UI thread without waiting, then starts a recursive scan of the single path
 * with no completion hook.
 */
package app.billing.purchase

import android.app.Activity

class ScanPathTask(

    val activity: Activity,

    val callback: ((Boolean) -> Unit)?,

    val path: String

) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread(NotifyScanRunnable(this))
        activity.scanPathsRecursively(listOf(path), null)
    }
}
