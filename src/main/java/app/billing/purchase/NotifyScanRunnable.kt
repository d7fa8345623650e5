/*
 * Reports true to the owning ScanPathTask's callback, if one is set.
 */
package app.billing.purchase

class NotifyScanRunnable(private val owner: ScanPathTask) : Runnable {

    override fun run(){
        owner.callback?.invoke(true)
    }
}
