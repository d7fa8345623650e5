/*
 * Reports false to an optional callback; a null callback does nothing.
 */
package app.billing.purchase

class NotifyFalseRunnable(private val callback: ((Boolean) -> Unit)?) : Runnable {

    override fun run(){
        callback?.invoke(false)
    }

}
