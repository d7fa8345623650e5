/*
 * When invoked from any thread, it posts a report of true to the callback on the UI thread.
 */
package app.billing.purchase

import android.app.Activity

class RunOnUiTask(val activity: Activity,

                  val callback: ((Boolean) -> Unit)?,

) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread(NotifyLaunchRunnable(this))
    }
}
