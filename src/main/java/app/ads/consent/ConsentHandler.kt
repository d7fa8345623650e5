package app.ads.consent

import android.app.Activity
import com.google.android.gms.internal.ads.zzdgu

public class ConsentHandler(public val activity: Activity, private val consentManager: BannerAdManager) :
    (String) -> Unit {

    /**
     * Any value other than the two known strings falls back to non-personalized ads.
     */
    public override fun invoke(throwable: String) {
        val personalized = when (throwable) {
            "PERSONALIZED" -> true
            "NON_PERSONALIZED" -> false
            else -> {
                zzdgu.R(activity)
                false
            }
        }
        consentManager.loadAd(personalized, InterstitialLoadAction(this))
    }
}
