/*
 * Keeps the shared billing client, the pro product ids and the hooks that purchase checks report
 * to, and runs work once that client is ready. connectThen runs the runnable at once when
 * billClient.a() is true. Otherwise it drives the connection itself on the client cast to d, using
 * that client's state field and binding to the billing service of com.android.vending. Outcomes
 * reach ResumeOnSuccessListener, either directly from the failure and already-valid branches or
 * through the connection object built from it, and that listener decides whether the runnable
 * runs.
 */
package app.billing.purchase

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import b.b.a.a.b_2
import b.b.a.a.c
import b.b.a.a.d
import b.b.a.a.e
import b.b.a.a.g
import b.b.a.a.k_2
import b.b.a.a.w
import com.google.android.gms.internal.play_billing.zzb

object BillingManager {

    /**
     * Must be assigned before connectThen or PurchaseCheckCallback runs, since reading a lateinit
     * too early throws; both paths also cast it to d.
     */
    lateinit var billClient : c

    /**
     * Product ids that grant pro; a purchase of any one of them makes PurchaseCheckCallback report
     * pro.
     */
    val proSkus = arrayListOf("screen_recorder_purchased")

    /**
     * Receives the pro result after each purchase check; null means nobody listens.
     */
    var resultCallback : ((Boolean) -> Unit)? = null

    /**
     * Listener for the per-purchase calls in PurchaseCheckCallback; the default ignores every
     * result.
     */
    var defaultListener : b_2 = IgnoreBillingListener


    val purchases = arrayListOf<k_2>()

    object IgnoreBillingListener:b_2{
        override fun b(billingResult: g) {}
    }


    fun connectThen(runnable: Runnable){

        val client = billClient
        if (client.a()){
            runnable.run()
        }
        else{
            val listener = ResumeOnSuccessListener(runnable)
            val clientImpl = billClient as d
            if (clientImpl.a()) {
                zzb.e("BillingClient", "Service connection is valid. No need to re-initialize.")
                listener.c(w.k)
            } else {
                // The log lines tie state 1 to connecting and 3 to closed; any other value starts
                // a new connection.
                val state = clientImpl.a
                if (state == 1) {
                    zzb.h("BillingClient", "Client is already in the process of connecting to billing service.")
                    listener.c(w.d)
                } else if (state == 3) {
                    zzb.h("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.")
                    listener.c(w.l)
                } else {
                    // State becomes 1 before binding, so a call made meanwhile takes the
                    // connecting branch; it is reset to 0 below if binding fails.
                    clientImpl.a = 1
                    val broadcastManager = clientImpl.d_4
                    val receiver = broadcastManager.b
                    val context: Context = broadcastManager.a
                    val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                    // receiver.b keeps the receiver from being registered twice across repeated
                    // attempts.
                    if (!receiver.b) {
                        context.registerReceiver(receiver.c.b, filter)
                        receiver.b = true
                    }
                    zzb.e("BillingClient", "Starting in-app billing setup.")
                    clientImpl.g = clientImpl.a(listener, null)
                    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                    intent.setPackage("com.android.vending")
                    val services = clientImpl.e.packageManager.queryIntentServices(intent, 0)
                    if (services != null && !services.isEmpty()) {
                        val serviceInfo = services[0].serviceInfo
                        if (serviceInfo != null) {
                            val packageName = serviceInfo.packageName
                            val name = serviceInfo.name
                            // Only a named service from com.android.vending is bound; anything
                            // else falls through to the unavailable result.
                            if ("com.android.vending" == packageName && name != null) {
                                val component = ComponentName(packageName, name)
                                val bindIntent = Intent(intent)
                                bindIntent.component = component
                                bindIntent.putExtra("playBillingLibraryVersion", clientImpl.b_4)
                                if (clientImpl.e.bindService(bindIntent, clientImpl.g, 1)) {
                                    zzb.e("BillingClient", "Service was bonded successfully.")
                                    return
                                }
                                zzb.h("BillingClient", "Connection to Billing service is blocked.")
                            } else {
                                zzb.h("BillingClient", "The device doesn't have valid Play Store.")
                            }
                        }
                    }
                    clientImpl.a = 0
                    zzb.e("BillingClient", "Billing service unavailable on device.")
                    listener.c(w.c)
                }
            }
        }

    }

    class ResumeOnSuccessListener(

        private val runnable: Runnable

    ):e {

        /**
         * Any result whose a is not 0 drops the runnable, with no retry and no report.
         */
        override fun c(billingResult: g) {
            if (billingResult.a ==0){
                runnable.run()

            }
        }

        override fun e() {

        }

    }




}
