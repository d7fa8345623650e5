package app.billing.purchase

import android.app.Activity
import b.b.a.a.g
import b.b.a.a.h_2
import b.b.a.a.k_2

/** Purchase updates from the billing client go to the purchase check. */
class PurchaseUpdateListener(private val activity: Activity) : k_2 {
    override fun a(result: g, purchases: List<h_2>?) {
        if (result.a == 0) PurchaseCheckCallback(activity).invoke(purchases)
    }
}
