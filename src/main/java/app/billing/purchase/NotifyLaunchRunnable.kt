/*
 * Reports true to the owning RunOnUiTask's callback, if one is set.
 */
package app.billing.purchase

class NotifyLaunchRunnable(private val owner: RunOnUiTask) : Runnable {

    override fun run(){
        owner.callback?.invoke(true)

    }
}
