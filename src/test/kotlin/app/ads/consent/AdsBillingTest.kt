package app.ads.consent

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import app.billing.purchase.BillingManager
import app.billing.purchase.PurchaseUpdateListener
import app.billing.purchase.ShowBillingTask
import app.billing.purchase.getPrefs
import app.model.FlagHolder
import b.b.a.a.d
import b.b.a.a.h_2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.qualedex.record.zoom.NotificationActivity
import com.qualedex.record.zoom.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = getPrefs(app)
    private lateinit var popup: ActivityController<NotificationActivity>

    @Before
    fun reset() {
        InterstitialAdHelper.interstitialAd = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The "saved" popup, the screen that holds a banner besides the main screen. */
    private fun launch(): NotificationActivity {
        val intent = Intent(app, NotificationActivity::class.java).putExtra("path", "/sdcard/v.mp4").putExtra("is_video", true)
        popup = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup()
        idle()
        return popup.get()
    }

    private fun banner(activity: NotificationActivity) = activity.findViewById<RelativeLayout>(R.id.ad_view)

    private fun loaded(activity: NotificationActivity): AdRequest? = (banner(activity).getChildAt(0) as AdView).loadedRequest

    private fun minutesAgo(m: Int) = System.currentTimeMillis() - m * 60_000L

    /** Billing on start, as MainActivity.onCreate joins it. */
    private fun startBilling(activity: NotificationActivity) {
        BillingManager.billClient = d(true, activity, PurchaseUpdateListener(activity))
        BillingManager.connectThen(ShowBillingTask(activity))
        idle()
    }

    /** The test's own call: a store on the device holding one purchase. */
    private fun storeWith(json: String): d.Store {
        val store = d.Store(h_2(json))
        val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "Billing" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "Billing"), store)
        return store
    }

    class Listener {
        var flag: Boolean? = null
        @Subscribe fun onConsent(event: FlagHolder) { flag = event.enabled }
    }

    @Test
    fun bannerForNonProUserAfterConsentNoneForPro() {
        prefs.edit().putString("CONSENT_STATUS", "PERSONALIZED").apply()
        val activity = launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(View.VISIBLE, banner(activity).visibility)
        assertNull(loaded(activity)!!.extras.getString("npa"))
        assertTrue(InterstitialAdHelper.interstitialAd!!.isLoaded)
        popup.pause()
        assertTrue((banner(activity).getChildAt(0) as AdView).isPaused)

        prefs.edit().putBoolean("IS_PRO_2", true).apply()
        InterstitialAdHelper.interstitialAd = null
        val pro = launch()
        assertEquals(View.GONE, banner(pro).visibility)
        assertEquals(0, banner(pro).childCount)
        assertNull(InterstitialAdHelper.interstitialAd)
    }

    @Test
    fun unknownConsentShowsTheFormWhoseAnswerIsStoredAndPosted() {
        prefs.edit().putString("CONSENT_STATUS", "something else").apply()
        val listener = Listener()
        EventBus.getDefault().register(listener)
        try {
            val activity = launch()
            assertEquals("1", loaded(activity)!!.extras.getString("npa")) // non-personalized meanwhile
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("PERSONALIZED", prefs.getString("CONSENT_STATUS", null))
            assertEquals(true, listener.flag)
        } finally {
            EventBus.getDefault().unregister(listener)
        }
    }

    @Test
    fun interstitialCreatedLoadedAndReloadedOnlyWhenNeitherLoadedNorLoading() {
        prefs.edit().putString("CONSENT_STATUS", "NON_PERSONALIZED").apply()
        val activity = launch()
        val ad = InterstitialAdHelper.interstitialAd!!
        assertEquals(1, ad.loadCount)
        val load = InterstitialLoadAction(ConsentHandler(activity, BannerAdManager(activity, "id", true, 0, 0)))
        load(AdRequest.Builder().build())
        assertEquals(1, ad.loadCount) // loaded: kept
        ad.show()
        load(AdRequest.Builder().build())
        assertEquals(2, ad.loadCount) // used up: reloaded
        load(AdRequest.Builder().build())
        assertEquals(2, ad.loadCount) // still loading: kept
    }

    @Test
    fun clickCooldownOfFifteenMinutes() {
        prefs.edit().putString("CONSENT_STATUS", "PERSONALIZED").apply()
        val activity = launch()
        banner(activity).getChildAt(0).performClick()
        assertTrue(prefs.getLong("LAST_BANNER_CLICK", 0) > minutesAgo(1))
        popup.pause().resume()
        assertEquals(View.GONE, banner(activity).visibility)
        prefs.edit().putLong("LAST_AD_CLICK", minutesAgo(16)).apply()
        popup.pause().resume()
        assertEquals(View.VISIBLE, banner(activity).visibility)

        prefs.edit().putLong("LAST_INTERSTITIAL_CLICK", minutesAgo(14)).apply()
        InterstitialAdHelper.interstitialAd = null
        InterstitialLoadAction(ConsentHandler(activity, BannerAdManager(activity, "id", true, 0, 0)))(AdRequest.Builder().build())
        assertNull(InterstitialAdHelper.interstitialAd)
    }

    @Test
    fun purchaseFromTheStoreMakesProAcknowledgesAndHidesTheAdView() {
        prefs.edit().putString("CONSENT_STATUS", "PERSONALIZED").apply()
        val store = storeWith("""{"productId":"screen_recorder_purchased","purchaseToken":"t1","acknowledged":false}""")
        val activity = launch()
        startBilling(activity)
        assertTrue(prefs.getBoolean("IS_PRO_2", false))
        assertTrue("t1" in store.acknowledged)
        assertEquals(View.GONE, banner(activity).visibility)
    }

    @Test
    fun withoutStoreOrWithPendingPurchaseTheUserStaysUnpaid() {
        startBilling(launch())
        assertEquals(0, (BillingManager.billClient as d).a) // billing unavailable
        assertFalse(prefs.getBoolean("IS_PRO_2", false))

        val store = storeWith("""{"productId":"screen_recorder_purchased","purchaseToken":"t2","purchaseState":4,"acknowledged":false}""")
        startBilling(launch())
        assertFalse(prefs.getBoolean("IS_PRO_2", true))
        assertTrue(store.acknowledged.isEmpty())
    }
}
