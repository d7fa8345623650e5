package app.ads.consent

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.internal.ads.zzdgu

public class BannerClickListener(request: AdRequest, context: Context) : AdListener() {

    private val context: Context = context

    /**
     * Passes the timestamp to zzdgu.Z, then stores the same value under LAST_BANNER_CLICK.
     */
    public override fun j() {
        val currentTime = zzdgu.d(context)
        zzdgu.Z(context, currentTime)
        val preferences = zzdgu.B(context)
        preferences.edit().putLong("LAST_BANNER_CLICK", currentTime).apply()
    }
}
