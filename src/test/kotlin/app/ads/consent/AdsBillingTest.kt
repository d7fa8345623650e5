/*
 * Robolectric tests that launch MainActivity under different stored consent and pro states, then
 * check the banner in the ad_view container, the interstitial kept in the static
 * InterstitialAdHelper.interstitialAd, the consent form and the billing result. All state lives in
 * the app's shared preferences from getPrefs and in that static field, so each test writes its
 * preferences before calling launch, and storeWith must run before launch for the bind to find the
 * store. launch always points main at the newest controller, so pause and resume calls act on the
 * latest launch.
 */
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
import app.billing.purchase.getPrefs
import b.b.a.a.d
import b.b.a.a.h_2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.NotificationActivity
import com.qualedex.record.zoom.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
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
    /**
     * Both getters read again on every access, so they always reach the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = getPrefs(app)
    /**
     * Holds every launched controller, including earlier launches that main no longer points to,
     * so the teardown unregisters each of them from EventBus.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun reset() {
        // The field is static and outlives a test, so it is cleared to make the assertNull and !!
        // checks see only ads this test created.
        InterstitialAdHelper.interstitialAd = null
    }

    @After
    fun unregister() {
        started.forEach { EventBus.getDefault().unregister(it.get()) }
    }

    /**
     * Runs the main looper's queued tasks, such as runnables posted during onCreate, before the
     * asserts read their effects.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen from the launcher intent: banner, consent and billing start in onCreate. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup drives the activity through create, start and resume, so banner, consent and
        // billing have all run before idle.
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += main
        idle()
        return main.get()
    }

    private fun banner(activity: android.app.Activity) = activity.findViewById<RelativeLayout>(R.id.ad_view)

    /**
     * Expects the banner's first child to be an AdView; an empty container gives null and the cast
     * throws.
     */
    private fun loaded(activity: android.app.Activity): AdRequest? = (banner(activity).getChildAt(0) as AdView).loadedRequest

    /**
     * For example, minutesAgo(16) is now minus 960,000 ms.
     */
    private fun minutesAgo(m: Int) = System.currentTimeMillis() - m * 60_000L

    /** The test's own call: a store on the device holding one purchase. */
    private fun storeWith(json: String): d.Store {
        val store = d.Store(h_2(json))
        // The resolve entry lets the billing bind intent resolve to this service; the next call
        // then hands the returned store as the binder to a bindService for that component.
        val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "Billing" } }
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "Billing"), store)
        return store
    }

    @Test
    fun bannerForNonProUserAfterConsentNoneForPro() {
        // An answered consent means no form should appear on launch.
        prefs.edit().putString("CONSENT_STATUS", "PERSONALIZED").apply()
        val activity = launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(View.VISIBLE, banner(activity).visibility)
        // A missing "npa" extra marks a personalized request; the next test expects "1" before the
        // form is answered.
        assertNull(loaded(activity)!!.extras.getString("npa"))
        assertTrue(InterstitialAdHelper.interstitialAd!!.isLoaded)
        main.pause()
        assertTrue(activity.bannerManager.adView.isPaused)

        // The pro flag is set and the interstitial cleared, so the later assertNull proves that
        // the pro launch created no interstitial.
        prefs.edit().putBoolean("IS_PRO_2", true).apply()
        InterstitialAdHelper.interstitialAd = null
        val pro = launch()
        assertEquals(View.GONE, banner(pro).visibility)
        assertEquals(0, banner(pro).childCount)
        assertNull(InterstitialAdHelper.interstitialAd)
        // the "saved" popup keeps it away from pro users too
        val intent = Intent(app, NotificationActivity::class.java).putExtra("path", "/sdcard/v.mp4")
        val popup = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
        idle()
        assertEquals(0, banner(popup).childCount)
    }

    @Test
    fun consentFormAnswerIsStoredPostedAndReloadsTheAds() {
        // A status that is neither answer; the test expects the form to show.
        prefs.edit().putString("CONSENT_STATUS", "something else").apply()
        val activity = launch()
        // an unknown status shows the form; ads load non-personalized meanwhile
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("1", loaded(activity)!!.extras.getString("npa"))
        val ad = InterstitialAdHelper.interstitialAd!!
        idle()
        assertTrue(ad.isLoaded)
        // The positive button stores PERSONALIZED; the request after idle must then lose its "npa"
        // extra.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("PERSONALIZED", prefs.getString("CONSENT_STATUS", null))
        assertNull(loaded(activity)!!.extras.getString("npa"))
        assertTrue(ad.loadCount > 1) // reloaded although loaded (forced)
    }

    @Test
    fun interstitialCreatedLoadedAndReloadedOnlyWhenNeitherLoadedNorLoading() {
        prefs.edit().putString("CONSENT_STATUS", "NON_PERSONALIZED").apply()
        val activity = launch()
        val ad = InterstitialAdHelper.interstitialAd!!
        // One load during onCreate is the starting count for the following steps.
        assertEquals(1, ad.loadCount)
        // Built directly from the launched activity's banner manager, so each call runs the load
        // decision again against the same static ad.
        val load = InterstitialLoadAction(ConsentHandler(activity, activity.bannerManager))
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
        // The click stored a time within the last minute, which is inside the 15-minute cooldown.
        assertTrue(prefs.getLong("LAST_BANNER_CLICK", 0) > minutesAgo(1))
        main.pause().resume()
        assertEquals(View.GONE, banner(activity).visibility)
        // 16 minutes is 960,000 ms, at least 900,000, so the next resume shows the banner again.
        prefs.edit().putLong("LAST_BANNER_CLICK", minutesAgo(16)).apply()
        main.pause().resume()
        assertEquals(View.VISIBLE, banner(activity).visibility)

        // 14 minutes is 840,000 ms, below 900,000, so no new interstitial is created.
        prefs.edit().putLong("LAST_INTERSTITIAL_CLICK", minutesAgo(14)).apply()
        InterstitialAdHelper.interstitialAd = null
        InterstitialLoadAction(ConsentHandler(activity, activity.bannerManager))(AdRequest.Builder().build())
        assertNull(InterstitialAdHelper.interstitialAd)
    }

    @Test
    fun purchaseFromTheStoreMakesProAcknowledgesAndHidesTheAdView() {
        prefs.edit().putString("CONSENT_STATUS", "PERSONALIZED").apply()
        // An unacknowledged purchase of the pro product; launch must acknowledge token t1 and
        // store IS_PRO_2.
        val store = storeWith("""{"productId":"screen_recorder_purchased","purchaseToken":"t1","acknowledged":false}""")
        val activity = launch()
        assertTrue(prefs.getBoolean("IS_PRO_2", false))
        assertTrue("t1" in store.acknowledged)
        assertEquals(View.GONE, banner(activity).visibility)
        main.pause().stop().destroy()
        assertEquals(3, (BillingManager.billClient as d).a) // connection ended
    }

    @Test
    fun withoutStoreOrWithPendingPurchaseTheUserStaysUnpaid() {
        // No store is registered here, so the bind finds nothing.
        launch()
        assertEquals(0, (BillingManager.billClient as d).a) // billing unavailable
        assertFalse(prefs.getBoolean("IS_PRO_2", false))

        // The same product in a different purchaseState; the test expects no pro flag and no
        // acknowledgement.
        val store = storeWith("""{"productId":"screen_recorder_purchased","purchaseToken":"t2","purchaseState":4,"acknowledged":false}""")
        launch()
        // Defaulting to true means this passes only when the flag was actually stored as false.
        assertFalse(prefs.getBoolean("IS_PRO_2", true))
        assertTrue(store.acknowledged.isEmpty())
    }
}
