package app.ads.consent

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.billing.purchase.ViewUtils
import app.billing.purchase.getPrefs
import app.billing.purchase.isPro
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Puts one banner into an activity's ad container for non-pro users and keeps it away from pro users.
 * [showBanner] is false while the last banner click is inside its cooldown. [adWidthDp] x [adHeightDp] is
 * the ad size; 0 gives a standard banner.
 */
class BannerAdManager(
    val activity: Activity,
    adUnitId: String,
    private var showBanner: Boolean,
    private val adWidthDp: Int,
    private val adHeightDp: Int
) {

    val adView = AdView(activity)
    private var adContainer: ViewGroup? = null
    private var lastRequest: AdRequest? = null

    init {
        adView.setAdUnitId(adUnitId)
        adView.setAdSize(computeAdSize())
    }

    fun computeAdSize(): AdSize =
        if (adWidthDp > 0 && adHeightDp > 0) AdSize(adWidthDp, adHeightDp) else AdSize.BANNER

    /**
     * Shows the banner in [adContainer], which keeps [bannerHeightPx] free for it, and makes the first load
     * through the consent handler with the stored consent status. The pager and its padding bounds are the
     * callers' layout hints; the plain banner, laid out beside the pager, needs none of them.
     */
    fun attachToLayout(
        adContainer: ViewGroup,
        viewPagerOrNull: View?,
        minVPPaddingDp: Int,
        maxVPPaddingDp: Int,
        thresholdDistanceDp: Int,
        bannerHeightPx: Int
    ) {
        val first = this.adContainer == null
        this.adContainer = adContainer
        if (isPro(activity)) {
            ViewUtils.hideView(adContainer)
            return
        }
        adContainer.minimumHeight = bannerHeightPx
        updateBanner(showBanner)
        if (first) ConsentHandler(activity, this).invoke(getPrefs(activity).getString("CONSENT_STATUS", "UNKNOWN")!!)
    }

    /** Builds a request (non-personalized unless [personalized]), loads the banner and hands the request on. */
    fun loadAd(personalized: Boolean, onRequest: (AdRequest?) -> Unit) {
        if (isPro(activity)) return
        val extras = Bundle()
        if (!personalized) extras.putString("npa", "1")
        val request = AdRequest.Builder().addNetworkExtras(extras).build()
        lastRequest = request
        adView.setAdListener(BannerClickListener(request, activity))
        if (showBanner && adView.parent != null) adView.loadAd(request)
        onRequest(request)
    }

    /** Shows and resumes the banner when [show] and the user is not pro, else hides its container. */
    fun updateBanner(show: Boolean) {
        showBanner = show
        val container = adContainer ?: return
        if (!show || isPro(activity)) {
            ViewUtils.hideView(container)
            return
        }
        if (adView.parent == null) {
            container.addView(adView)
            lastRequest?.let { adView.loadAd(it) }
        }
        ViewUtils.showView(container)
        adView.resume()
    }
}
