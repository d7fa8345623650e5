/*
 * Records the time of each banner ad click. The listener is attached to a banner ad. On a click it
 * reports one timestamp to AppHelper and also keeps it in preferences under a banner-specific key.
 */
package app.ads.consent

import android.content.Context
import app.billing.purchase.getPrefs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.qualedex.record.zoom.utils.AppHelper

public class BannerClickListener(request: AdRequest, context: Context) : AdListener() {

    private val context: Context = context

    /**
     * Passes the timestamp to AppHelper.setLastAdClick, then stores the same value under LAST_BANNER_CLICK.
     */
    public override fun onAdClicked() {
        val currentTime = AppHelper.getCurrentTime(context)
        AppHelper.setLastAdClick(context, currentTime)
        val preferences = getPrefs(context)
        preferences.edit().putLong("LAST_BANNER_CLICK", currentTime).apply()
    }
}
