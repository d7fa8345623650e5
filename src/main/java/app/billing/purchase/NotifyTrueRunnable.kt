/*
 * Reports true to an optional callback; a null callback does nothing.
 */
package app.billing.purchase

class NotifyTrueRunnable(private val callback: ((Boolean) -> Unit)?) : Runnable {

    override fun run(){
        callback?.invoke(true)
    }

}
