/*
 * Tests how the main activity starts up and how it handles results and events. launch sets the
 * overlay permission before building the activity, because that decides between two paths. One
 * path shows the overlay warning; the other starts FloatingService and builds three tabs. The
 * optional page extra picks the starting tab. onPie sets SDK_INT to 28 for one block, so the
 * storage permission is requested at run time. InterstitialAdHelper.interstitialAd is static, so
 * reset clears it after every test.
 */
package com.qualedex.record.zoom

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RatingBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.ads.consent.InterstitialAdHelper
import app.billing.purchase.ViewUtils
import app.billing.purchase.getPrefs
import app.model.ExitApplicationEvent
import app.model.RefreshEvent
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.qualedex.record.zoom.service.FloatingService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Counts RefreshEvent posts, so a test can check whether a result caused a refresh.
     */
    class Refreshes {
        var count = 0
        @Subscribe fun on(event: RefreshEvent) { count++ }
    }

    @After
    fun reset() {
        InterstitialAdHelper.interstitialAd = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(overlay: Boolean, page: Int? = null): MainActivity {
        ShadowSettings.setCanDrawOverlays(overlay)
        // Uses the real launcher intent so the activity starts as it would from the home screen.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        page?.let { intent.putExtra("com.qualedex.record.zoom.ACT_FRAGMENT", it) }
        // Idling runs work posted to the main looper before the test reads any view.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    // Runs block as on Android 9, where the storage permission is still asked at run time.
    private fun onPie(block: () -> Unit) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // SDK_INT is set back to 35 in finally, so a failing block does not leave later code
        // running as SDK 28.
        try { block() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }

    /**
     * Each call takes the next started service off the queue, so a second call does not see the
     * same start again; it returns null when no service was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className
    private val MainActivity.tabs get() = findViewById<TabLayout>(R.id.tabs_holder)
    private val MainActivity.pager get() = findViewById<ViewPager>(R.id.view_pager)
    /**
     * True while the overlay permission warning is shown.
     */
    private val MainActivity.warningUp get() = findViewById<View>(R.id.layout_overlay).visibility == View.VISIBLE

    @Test
    fun launchWithOverlayPermissionShowsThreeTabsInStepWithThePager() {
        val activity = launch(true, page = 2)
        assertFalse(activity.warningUp)
        assertEquals(FloatingService::class.java.name, startedService())
        assertEquals(3, activity.tabs.tabCount)
        assertTrue((0..2).all { activity.tabs.getTabAt(it)!!.icon != null })
        assertEquals(2, activity.pager.currentItem)
        assertEquals(2, activity.tabs.selectedTabPosition)

        // The tabs and the pager stay in step both ways. Selecting a tab moves the pager, and
        // setting the pager item selects the tab. The selected tab's icon is tinted with the
        // accent colour in SRC_IN mode.
        activity.tabs.getTabAt(1)!!.select()
        assertEquals(1, activity.pager.currentItem)
        assertEquals(PorterDuffColorFilter(ViewUtils.getAccentColor(activity), PorterDuff.Mode.SRC_IN),
            activity.tabs.getTabAt(1)!!.icon!!.colorFilter)
        activity.pager.currentItem = 2
        assertEquals(2, activity.tabs.selectedTabPosition)

        // Back on a later page first returns to page 0 and keeps the activity open; only back on
        // page 0 finishes it.
        activity.onBackPressed()
        assertEquals(0, activity.pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun freshInstallShowsTheWarningAndNotificationOnlyStartsTheService() {
        // Without the overlay permission the warning is shown, no service starts and no tabs exist
        // yet.
        val activity = launch(false)
        assertTrue(activity.warningUp)
        assertNull(startedService())
        assertEquals(0, activity.tabs.tabCount)

        // Ticking don't show again and then choosing notification only stores OVERLAY_WARNING as
        // false, so the second launch without the permission skips the warning.
        activity.findViewById<CheckBox>(R.id.cb_dont_show_again).isChecked = true
        activity.findViewById<Button>(R.id.bt_use_notification_only).performClick()
        assertFalse(activity.warningUp)
        assertEquals(FloatingService::class.java.name, startedService())
        assertFalse(getPrefs(app).getBoolean("OVERLAY_WARNING", true))
        assertEquals(3, activity.tabs.tabCount)
        assertFalse(launch(false).warningUp)
    }

    @Test
    fun allowOpensTheOverlaySettingsAndHandlesBothAnswers() {
        val activity = launch(false)
        // Allow opens the overlay permission settings screen for a result with request code 60.
        activity.findViewById<Button>(R.id.bt_allow_overlay).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(60, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // A cancelled answer, with the permission still off, stores COUNTDOWN as "0", keeps the
        // warning and starts no service.
        assertEquals("0", getPrefs(app).getString("COUNTDOWN", null))
        assertTrue(activity.warningUp)
        assertNull(startedService())

        activity.findViewById<Button>(R.id.bt_allow_overlay).performClick()
        // The permission is granted before the result is delivered, so the result handler finds it
        // on, hides the warning and starts the service.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(activity.warningUp)
        assertEquals(FloatingService::class.java.name, startedService())
    }

    @Test
    fun storageDenialShowsTheSnackbarWhoseAllowAsksAgain() {
        val activity = launch(false)
        // As SDK 28, choosing notification only requests storage with request code 61 instead of
        // building the tabs.
        onPie { activity.findViewById<Button>(R.id.bt_use_notification_only).performClick() }
        assertEquals(61, shadowOf(activity).lastRequestedPermission.requestCode)
        // The denial is passed straight to the callback; the tabs stay at zero and a snackbar with
        // an Allow action appears.
        activity.onRequestPermissionsResult(61, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(0, activity.tabs.tabCount)
        assertEquals(activity.getString(R.string.permission_denied),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        val allow = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(activity.getString(R.string.allow), allow.text.toString())

        // After the grant, pressing Allow, again as SDK 28, builds the three tabs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        onPie { allow.performClick() }
        assertEquals(3, activity.tabs.tabCount)
    }

    @Test
    fun ratingDialogShowsEveryFourthSessionAndFourStarsClearIt() {
        val activity = launch(true)
        // After launch, two calls show no RatingDialog and the next call shows exactly one.
        repeat(2) { MainActivity.showRatingDialog(activity) }
        assertEquals(0, ShadowDialog.getShownDialogs().count { it is RatingDialog })
        MainActivity.showRatingDialog(activity)
        val dialog = ShadowDialog.getShownDialogs().single { it is RatingDialog }
        assertTrue(dialog.isShowing)

        val bar = dialog.findViewById<RatingBar>(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)!!
        // Three stars start nothing; four stars start an ACTION_VIEW intent.
        bar.rating = 3f
        assertNull(shadowOf(activity).nextStartedActivity)
        bar.rating = 4f
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun resultsPostRefreshShowTheInterstitialAndExitFinishes() {
        val activity = launch(true)
        val refreshes = Refreshes().also { EventBus.getDefault().register(it) }
        val ad = InterstitialAd(activity).also { InterstitialAdHelper.interstitialAd = it }
        val editor = Intent("edit")
        // A result for request 132 with null data neither refreshes nor shows an ad. Once data is
        // non-null, it posts one RefreshEvent and shows the loaded interstitial.
        activity.startActivityForResult(editor, 132)
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null)
        assertEquals(0, refreshes.count)

        // The ad is loaded and the looper is idled before each result, so it is ready to show.
        ad.loadAd(AdRequest.Builder().build()); idle()
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, Intent())
        assertEquals(1, refreshes.count)
        assertEquals(1, ad.shownCount)

        val player = Intent(activity, VideoPlayerActivity::class.java)
        activity.startActivityForResult(player, 65)
        ad.loadAd(AdRequest.Builder().build()); idle()
        // commit writes at once, so the next result reads the flag. With IS_PRO_2 true, the player
        // result for request 65 shows no ad. Once the flag is false again, the same result shows
        // it and raises shownCount to 2.
        getPrefs(app).edit().putBoolean("IS_PRO_2", true).commit()
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, null)
        assertEquals(1, ad.shownCount)
        getPrefs(app).edit().putBoolean("IS_PRO_2", false).commit()
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, null)
        assertEquals(2, ad.shownCount)
        EventBus.getDefault().unregister(refreshes)

        // ExitApplicationEvent finishes the activity, and a destroyed activity is no longer
        // registered on the bus.
        EventBus.getDefault().post(ExitApplicationEvent())
        assertTrue(activity.isFinishing)
        val destroyed = Robolectric.buildActivity(MainActivity::class.java).setup().destroy().get()
        assertFalse(EventBus.getDefault().isRegistered(destroyed))
    }
}
