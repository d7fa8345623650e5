package app.ads.consent

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.internal.ads.zzdgu

public class InterstitialClickListener(request: AdRequest?, context: Context) : AdListener() {

    private val context: Context = context

    /**
     * Same steps as the banner listener, but the time is stored under LAST_INTERSTITIAL_CLICK
     * instead.
     */
    public override fun j() {
        val currentTime = zzdgu.d(context)
        zzdgu.Z(context, currentTime)
        val preferences = zzdgu.B(context)
        preferences.edit().putLong("LAST_INTERSTITIAL_CLICK", currentTime).apply()
    }
}
