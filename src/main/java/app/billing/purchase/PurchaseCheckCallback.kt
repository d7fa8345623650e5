/*
 * Handles a fetched purchase list. It records the product id of every non-pending purchase and
 * starts a client call for each unacknowledged one. It then decides pro status from the ids it
 * saw. The result toggles the ad view only when it differs from isPro, and it is always stored
 * under IS_PRO_2 and passed to BillingManager.resultCallback.
 */
package app.billing.purchase

import android.app.Activity
import android.text.TextUtils
import android.widget.RelativeLayout
import com.qualedex.record.zoom.R.id as ViewIds
import b.b.a.a.a
import b.b.a.a.d
import b.b.a.a.e0
import b.b.a.a.h_2
import b.b.a.a.i0
import b.b.a.a.w
import com.google.android.gms.internal.play_billing.zzb

class PurchaseCheckCallback(

    private val activity: Activity

) : (List<h_2>?) -> Unit {

    override fun invoke(list: List<h_2>?) {


        var hasProSku = false
        val observedSkus = arrayListOf<String>()

        // A null list leaves observedSkus empty, so the user is saved as not pro.
        if (list!=null) {

            for (purchase in list) {
                // A raw purchase state of 4 marks a pending purchase
                if (purchase.c.optInt("purchaseState", 1) == 4) continue
                val sku = purchase.c.optString("productId")
                observedSkus.add(sku)
                // A purchase without an acknowledged key counts as acknowledged and gets no call.
                val isAck = purchase.c.optBoolean("acknowledged", true)
                if (!isAck) {
                    val jo = purchase.c
                    // The token is read from token and falls back to purchaseToken.
                    val token = jo.optString("token", jo.optString("purchaseToken"))
                    val client = BillingManager.billClient
                    if (token == null) {
                        throw IllegalArgumentException("Purchase token must be set")
                    }
                    val params = a(null)
                    params.a = token
                    val listener = BillingManager.defaultListener
                    val clientImpl = client as d
                    // Each failed precondition reports to the listener and skips to the next
                    // purchase; the id is already recorded, so pro status does not depend on these
                    // calls.
                    if (!clientImpl.a()) {
                        listener.b(w.l)
                        continue
                    }
                    if (TextUtils.isEmpty(params.a)) {
                        zzb.h("BillingClient", "Please provide a valid purchase token.")
                        listener.b(w.i)
                        continue
                    }
                    if (!clientImpl.l) {
                        listener.b(w.b_4)
                        continue
                    }
                    // The work is submitted with a 30000 ms limit; a null return reports
                    // clientImpl.e() instead.
                    if (clientImpl.c(e0(clientImpl, params, listener), 30000L, i0(listener)) == null) {
                        listener.b(clientImpl.e())
                    }


                }

            }

        }

        // For example, observed ["x", "screen_recorder_purchased"] breaks on the match with true;
        // any later non-match cannot reset it.
        for (pro in BillingManager.proSkus) {
            hasProSku = observedSkus.contains(pro)
            if (hasProSku) break
        }

        if (isPro(activity).not() && hasProSku) {
            val adView = activity.findViewById<RelativeLayout>(ViewIds.ad_view)
            ViewUtils.hideView(adView)
        } else if (isPro(activity) && hasProSku.not()) {
            val adView = activity.findViewById<RelativeLayout>(ViewIds.ad_view)
            ViewUtils.showView(adView)
        }

        getPrefs(activity).edit().putBoolean("IS_PRO_2", hasProSku).apply()
        BillingManager.resultCallback?.invoke(hasProSku)

    }
}
