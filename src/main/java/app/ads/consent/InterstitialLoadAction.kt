/*
 * Sends a built ad request on to InterstitialAdHelper. It gates the load on
 * AppHelper.hasMinutesPassed with 15 and the last interstitial click, and never forces a reload.
 */
package app.ads.consent

import com.google.android.gms.ads.AdRequest
import com.qualedex.record.zoom.utils.AppHelper

class InterstitialLoadAction(private val owner: ConsentHandler) : (AdRequest?) -> Unit {
    override fun invoke(request: AdRequest?) {
        val activity = owner.activity
        InterstitialAdHelper.showInterstitial(activity, request, AppHelper.hasMinutesPassed(AppHelper.getLastInterstitialClick(activity), 15), false)
    }
}
