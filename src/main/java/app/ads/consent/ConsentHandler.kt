/*
 * Turns a consent status string into the personalized flag for a banner ad load. It then passes an
 * InterstitialLoadAction to the manager so that an interstitial load can follow.
 */
package app.ads.consent

import android.app.Activity
import com.qualedex.record.zoom.utils.AppHelper

public class ConsentHandler(public val activity: Activity, private val consentManager: BannerAdManager) :
    (String) -> Unit {

    public override fun invoke(consentStatus: String) {
        val personalized = when (consentStatus) {
            "PERSONALIZED" -> true
            "NON_PERSONALIZED" -> false
            else -> {
                // Any other status, including an unknown one, opens the consent dialog and still
                // loads with personalization off.
                AppHelper.showConsentDialog(activity)
                false
            }
        }
        consentManager.loadAd(personalized, InterstitialLoadAction(this))
    }
}
