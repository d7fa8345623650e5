/*
 * Reports true to the callback of the RenameFileTask behind FinishRenameTask.
 */
package app.billing.purchase

class NotifyRenameRunnable(private val owner: FinishRenameTask) : Runnable {

    override fun run(){
        owner.owner.callback?.invoke(true)
    }

}
