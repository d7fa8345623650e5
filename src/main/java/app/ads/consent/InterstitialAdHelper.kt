/*
 * Keeps one shared interstitial ad and decides when to load it. InterstitialLoadAction calls
 * showInterstitial with the built request. The first qualifying call creates the ad, attaches a
 * click listener and stores it, and later calls reuse that instance. showInterstitial only ever
 * calls loadAd; nothing here displays the ad.
 */
package app.ads.consent

import android.content.Context
import android.os.RemoteException
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import k.x.t_2

public object InterstitialAdHelper {

    /**
     * Null until the first call with both a request and cooldownOver true. It is shared by every
     * caller through the object.
     */
    public var interstitialAd: InterstitialAd? = null

    public fun showInterstitial(context: Context, request: AdRequest?, cooldownOver: Boolean, force: Boolean) {
        // Does nothing when cooldownOver is false or there is no request.
        if (cooldownOver && request != null) {
            val existing = interstitialAd
            if (existing == null) {
                val ad = InterstitialAd(context)
                ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
                ad.loadAd(request)
                ad.setAdListener(InterstitialClickListener(request, context))
                interstitialAd = ad
            } else if (force) {
                // With force set, the ad reloads even when it is already loaded.
                existing.loadAd(request)
            } else if (!existing.isLoaded()) {
                // Reload only when the ad is neither loaded nor still loading
                val manager = existing.a
                // Stays false when manager.e is null or the call throws RemoteException, so in
                // either case the ad is reloaded.
                var loading = false
                try {
                    if (manager.e != null) {
                        loading = manager.e.B()
                    }
                } catch (e: RemoteException) {
                    // The exception is logged and not rethrown, and the method carries on.
                    t_2.s2("#007 Could not call remote method.", e)
                }
                if (!loading) {
                    existing.loadAd(request)
                }
            }
        }
    }
}
