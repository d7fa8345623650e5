package app.billing.purchase

import android.app.Activity

/** Runs once billing is connected: queries the purchases and hands them to the purchase check. */
class ShowBillingTask(private val activity: Activity) : Runnable {
    override fun run() {
        PurchaseCheckCallback(activity).invoke(BillingManager.billClient.queryPurchases())
    }
}
