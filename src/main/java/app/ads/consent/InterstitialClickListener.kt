/*
 * Records the time of each interstitial ad click. It reports the time to AppHelper and stores it
 * under an interstitial key kept apart from the banner one.
 */
package app.ads.consent

import android.content.Context
import app.billing.purchase.getPrefs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.qualedex.record.zoom.utils.AppHelper

public class InterstitialClickListener(request: AdRequest?, context: Context) : AdListener() {

    private val context: Context = context

    public override fun onAdClicked() {
        // Read once so that AppHelper and the preference receive the identical timestamp.
        val currentTime = AppHelper.getCurrentTime(context)
        AppHelper.setLastAdClick(context, currentTime)
        val preferences = getPrefs(context)
        preferences.edit().putLong("LAST_INTERSTITIAL_CLICK", currentTime).apply()
    }
}
