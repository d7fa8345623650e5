/*
 * Runs the app's main screen: a three-page pager with icon tabs, a banner ad, a billing client and
 * a prompt for the screen-overlay permission. onCreate builds the banner manager, billing client
 * and EventBus registration. It then either hides the overlay warning and goes on, or shows the
 * warning and leaves the next step to its two buttons. Results from the overlay settings screen
 * and the permission dialog come back through onActivityResult and onRequestPermissionsResult,
 * which run the callbacks held in pendingOverlayCallback and storagePermissionCallback. onCreate
 * never calls setupViewPager directly, so the pager may have no adapter yet; getTabAdapter can
 * return null, and onResume and onDestroy check for that.
 */
package com.qualedex.record.zoom

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.util.size
import androidx.viewpager.widget.ViewPager

import app.recorder.common.core.StoragePermissionCallback
import app.recorder.common.core.RatingDialogListener
import app.recorder.common.core.SnackbarActionListener
import app.recorder.common.core.SnackbarPreDrawListener
import com.qualedex.record.zoom.R.id as ViewIds
import app.ads.consent.BannerAdManager
import app.ads.consent.InterstitialAdHelper
import app.model.RefreshEvent
import app.model.ExitApplicationEvent
import app.model.FlagHolder
import app.ui.callbacks.PageChangeListener
import app.ui.callbacks.TabSelectListener
import app.ui.gallery.MainPagerAdapter
import app.billing.purchase.BillingManager
import app.billing.purchase.PurchaseUpdateListener
import app.billing.purchase.ShowBillingTask
import app.billing.purchase.ViewUtils
import app.billing.purchase.getPrefs
import app.billing.purchase.isPro
import app.billing.purchase.setOverlayWarningShown
import app.billing.purchase.setUseOverlay

import com.codemybrainsout.ratingdialog.RatingDialog

import com.qualedex.record.zoom.utils.AppHelper
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.qualedex.record.zoom.service.FloatingService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before EventBus registration, so getConsentUpdated and the lifecycle
     * methods that read it find it set.
     */
    lateinit var bannerManager: BannerAdManager
    /**
     * Page index taken from the ACT_FRAGMENT intent extra (default 0) and applied as the pager's
     * current item each time setupViewPager runs.
     */
    var startFragment = 0
    /**
     * Set by the allow-overlay button only when the overlay permission is missing on API 23+, and
     * consumed by onActivityResult for request code 60.
     */
    var pendingOverlayCallback: ((Boolean) -> Unit)? = null
    /**
     * Set by checkAndRequestPermissions only when it has to ask for the permission;
     * onRequestPermissionsResult for code 61 invokes it with the grant result.
     */
    var storagePermissionCallback: ((Boolean) -> Unit)? = null

    /**
     * The safe cast yields null both when no adapter is set yet and when the adapter is of another
     * type.
     */
    fun getTabAdapter(): MainPagerAdapter? {
        val vp = findViewById<ViewPager>(ViewIds.view_pager)
        return vp.getAdapter() as? MainPagerAdapter
    }

    /**
     * Each call installs a fresh MainPagerAdapter, so refreshTabs rebuilds all pages. The adapter
     * is set before setupWithViewPager so the tabs are built from it. Icons are set afterwards
     * because setupWithViewPager replaces the existing tabs.
     */
    fun setupViewPager() {
        findViewById<ViewPager>(ViewIds.view_pager).setAdapter(MainPagerAdapter(this))
        findViewById<TabLayout>(ViewIds.tabs_holder).setupWithViewPager(findViewById<ViewPager>(ViewIds.view_pager))
        findViewById<ViewPager>(ViewIds.view_pager).addOnPageChangeListener(PageChangeListener { position ->
            findViewById<TabLayout>(ViewIds.tabs_holder).getTabAt(position)?.select()
        })
        findViewById<ViewPager>(ViewIds.view_pager).currentItem = startFragment
        // With three pages, this limit keeps all of them alive while the user switches tabs.
        findViewById<ViewPager>(ViewIds.view_pager).offscreenPageLimit = 3
        findViewById<TabLayout>(ViewIds.tabs_holder).getTabAt(0)?.setIcon(getDrawable(R.drawable.ic_recorder_black_vector))
        findViewById<TabLayout>(ViewIds.tabs_holder).getTabAt(1)?.setIcon(getDrawable(R.drawable.ic_screenshot_black_vector))

        findViewById<TabLayout>(ViewIds.tabs_holder).getTabAt(2)?.setIcon(getDrawable(R.drawable.ic_settings_black_vector))
        findViewById<TabLayout>(ViewIds.tabs_holder).setOnTabSelectedListener(
            TabSelectListener(TabIconTintAction(1, this),
                TabIconTintAction(0, this)))
    }

    // Mode 0 tints an unselected tab icon; mode 1 selects the tab's page and tints its icon with the accent color.
    class TabIconTintAction(private val mode: Int, private val activity: MainActivity) : (TabLayout.Tab) -> Unit {
        /**
         * mutate() gives this tab its own drawable state, so the colour filter does not spread to
         * other users of the same drawable.
         */
        override fun invoke(tab: TabLayout.Tab) {
            if (mode == 0) {
                tab.icon?.let { base ->
                    val tintColor: Int = ViewUtils.getIconColor(activity)
                    base.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                }
            } else {
                // Moves the pager to a tapped tab, keeping pager and tabs in step in both
                // directions together with the page-change listener.
                activity.findViewById<ViewPager>(ViewIds.view_pager).setCurrentItem(tab.position)
                (tab.icon)?.let { activeDrawable ->
                    activeDrawable.mutate().setColorFilter(ViewUtils.getAccentColor(activity), PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    /**
     * Runs on the main thread. The flag from the event goes to loadAd, and the interstitial's
     * boolean argument is whether 15 minutes have passed since the last recorded interstitial
     * click.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getConsentUpdated(event: FlagHolder) {
        bannerManager.loadAd(event.enabled) { adRequest ->
            InterstitialAdHelper.showInterstitial(this, adRequest, AppHelper.hasMinutesPassed(AppHelper.getLastInterstitialClick(this), 15), true)
        }
    }

    /**
     * Closes this screen whenever an ExitApplicationEvent is posted on the default bus while it is
     * registered, between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gotExitApplication(event: ExitApplicationEvent) {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 60 is the one used to open the overlay settings screen. resultCode is ignored and
        // the permission is read directly. Below API 23 no runtime grant exists, so the callback
        // gets true.
        if (requestCode == 60) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val granted = Settings.canDrawOverlays(this)
                pendingOverlayCallback?.invoke(granted)
            } else {
                pendingOverlayCallback?.invoke(true)
            }
        } else if (requestCode == 132) {
            // For request 132, only a non-null data intent posts RefreshEvent and may show
            // the interstitial. A null result does neither.
            if (data != null) {
                EventBus.getDefault().post(RefreshEvent())
                InterstitialAdHelper.interstitialAd?.let { ad ->
                    if (!isPro(this@MainActivity) && ad.isLoaded()) {
                        ad.show()
                    }
                }
            }
        } else if (requestCode == 65) {
            // For code 65, the interstitial is shown to non-pro users whenever it is loaded, with
            // no check on data.
            InterstitialAdHelper.interstitialAd?.let { ad ->
                if (!isPro(this@MainActivity) && ad.isLoaded()) {
                    ad.show()
                }
            }
        }
    }

    /**
     * Back on any page other than the first returns to page 0. The normal back action runs only on
     * page 0 or while the pager is not visible.
     */
    override fun onBackPressed() {
        val vp = findViewById<ViewPager>(ViewIds.view_pager)
        if (vp.currentItem != 0 && vp.visibility == View.VISIBLE) {
            findViewById<ViewPager>(ViewIds.view_pager).setCurrentItem(0)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val adUnitId = "ca-app-pub-0000000000000000/0000000000"
        val showBanner = AppHelper.hasMinutesPassed(AppHelper.getLastBannerClick(this), 15)
        val adWidthDp = 0
        val adHeightDp = 0

        // Built before setContentView, but its layout attachment must wait until the views exist.
        bannerManager = BannerAdManager(this, adUnitId, showBanner, adWidthDp, adHeightDp)
        setContentView(R.layout.activity_main)

        // The banner height in pixels comes from ViewUtils.getBannerHeight applied to the height
        // of the computed ad size.
        bannerManager.attachToLayout(
            adContainer = findViewById(ViewIds.ad_view),
            viewPagerOrNull = findViewById(ViewIds.view_pager),
            minVPPaddingDp = 0,
            maxVPPaddingDp = 0,
            thresholdDistanceDp = 0,
            bannerHeightPx = ViewUtils.getBannerHeight(bannerManager.computeAdSize().getHeight())
        )

        // The client built here is stored in BillingManager.billClient, and onDestroy later casts
        // it back to the same type to close it.
        val billingForRecorder = b.b.a.a.d(true, this, PurchaseUpdateListener(this))
        BillingManager.billClient = billingForRecorder
        BillingManager.connectThen(ShowBillingTask(this))

        EventBus.getDefault().register(this)

        // Must be read before the permission checks below, because checkAndRequestPermissions can
        // call setupViewPager synchronously, and that applies startFragment.
        startFragment = intent.getIntExtra("com.qualedex.record.zoom.ACT_FRAGMENT", 0)

        // Below API 23, or with the overlay already allowed, overlay use is switched on and
        // startup goes straight on. Otherwise it is switched off, and the OVERLAY_WARNING
        // preference picks between showing the warning and going on without the overlay. The
        // rating dialog is requested on every branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setUseOverlay(this, true)
            val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
            ViewUtils.hideView(warningOverlay)
            startFloatingService(this)
            checkAndRequestPermissions(this)
            showRatingDialog(this)
        } else {
            if (Settings.canDrawOverlays(this)) {
                setUseOverlay(this, true)
                val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
                ViewUtils.hideView(warningOverlay)
                startFloatingService(this)
                checkAndRequestPermissions(this)
                showRatingDialog(this)
            } else {
                setUseOverlay(this, false)
                // The default of true means the warning is shown when the preference has never
                // been written.
                val showWarning = getPrefs(this).getBoolean("OVERLAY_WARNING", true)
                if (showWarning) {
                    val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
                    ViewUtils.showView(warningOverlay)
                } else {
                    val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
                    ViewUtils.hideView(warningOverlay)
                    startFloatingService(this)
                    checkAndRequestPermissions(this)
                }
                showRatingDialog(this)
            }
        }

        findViewById<Button>(ViewIds.bt_allow_overlay).setOnClickListener {
            setOverlayWarningShown(this, true)

            // On a grant this repeats the granted startup path without the rating dialog. On a
            // denial the warning stays visible, overlay use stays off and COUNTDOWN is stored as
            // "0".
            val callback: (Boolean) -> Unit = { granted ->
                if (granted) {
                    setUseOverlay(this, true)
                    val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
                    ViewUtils.hideView(warningOverlay)
                    startFloatingService(this)
                    checkAndRequestPermissions(this)
                } else {
                    setUseOverlay(this, false)
                    getPrefs(this).edit().putString("COUNTDOWN", "0").apply()
                }
            }

            // Cleared on every click, so a callback left from an earlier click cannot run for this
            // one.
            pendingOverlayCallback = null

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                callback.invoke(true)
            } else {
                if (Settings.canDrawOverlays(this)) {
                    callback.invoke(true)
                } else {
                    // Stored before the settings screen opens, so the result for code 60 finds it.
                    pendingOverlayCallback = callback
                    this.startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + this.packageName)),
                        60)
                }
            }
        }

        // Goes on without the overlay permission: the warning is hidden and the service and
        // permission steps run while overlay use stays off.
        findViewById<Button>(ViewIds.bt_use_notification_only).setOnClickListener {
            val checkbox = findViewById<CheckBox>(ViewIds.cb_dont_show_again)
            if (checkbox.isChecked) {
                setOverlayWarningShown(this, false)
            }
            val warningOverlay = findViewById<ConstraintLayout>(ViewIds.layout_overlay)
            ViewUtils.hideView(warningOverlay)
            startFloatingService(this)
            checkAndRequestPermissions(this)
        }
    }

    companion object {
        @JvmStatic
        fun showRatingDialog(activity: MainActivity) {
            // Called from each startup branch of onCreate, but not after a later overlay grant.
            val builder = RatingDialog.Builder(activity)
            builder.threshold(4.0f)
            builder.session(4)
            builder.onRatingChanged(RatingDialogListener)
            builder.build().show()
        }

        @JvmStatic
        fun startFloatingService(activity: MainActivity) {
            val intent = Intent(activity, FloatingService::class.java)
            // From API 26 a service started in this way must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent)
            } else {
                activity.startService(intent)
            }
        }

        @JvmStatic
        fun checkAndRequestPermissions(activity: MainActivity) {
            // When no storage permission is needed, the tabs are built at once and no callback is
            // involved.
            if (ViewUtils.isPermissionNotRequired()) {
                activity.setupViewPager()
                return
            }
            val callback: (Boolean) -> Unit = StoragePermissionCallback(activity)
            // Cleared first, so a callback from an earlier request is not left behind when
            // permission is already held.
            activity.storagePermissionCallback = null
            // With the permission already held, the callback runs synchronously. Otherwise it is
            // stored and request code 61 routes the answer back through
            // onRequestPermissionsResult.
            if (ViewUtils.hasPermission(activity, 1)) {
                callback.invoke(true)
            } else {
                activity.storagePermissionCallback = callback
                ActivityCompat.requestPermissions(activity,
                    arrayOf<String>(ViewUtils.getPermissionName(1)),
                    61)
            }
        }

        @JvmStatic
        fun refreshTabs(activity: MainActivity) {
            // Rebuilds the pager and tabs with a new adapter, resetting the current page to
            // startFragment.
            activity.setupViewPager()
        }

        @JvmStatic
        fun showPermissionDeniedSnackbar(activity: MainActivity) {
            val rootView = activity.findViewById<RelativeLayout>(ViewIds.layout_main)
            val message = activity.getString(R.string.permission_denied)
            // The bar on layout_main stays until dismissed. Its allow action is handled by
            // SnackbarActionListener, and a pre-draw listener is attached to its view.
            val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE)

            val actionText = activity.getString(R.string.allow)
            val clickListener = SnackbarActionListener(activity)

            snackbar.setAction(actionText, clickListener)
            snackbar.show()
            val snackbarView: View = snackbar.view
            snackbarView.getViewTreeObserver().addOnPreDrawListener(SnackbarPreDrawListener(snackbarView))
        }
    }

    override fun onDestroy() {
        // Teardown runs only when billClient.a() returns true. The finally block sets client.a to
        // 3 whether or not a step inside the try throws.
        if (BillingManager.billClient.a()) {
            val client = BillingManager.billClient as b.b.a.a.d
            try {
                client.d_4.a()
                if (client.g != null) {
                    val connection = client.g
                    // Both fields change under the monitor of connection.a, so code synchronizing
                    // on the same object sees the two updates together.
                    synchronized(connection.a) {
                        connection.c = null
                        connection.b_4 = true
                    }
                }
                // Unbinding needs both g and f. g is nulled afterwards so the same connection is
                // not unbound twice.
                if (client.g != null && client.f != null) {
                    zzb.e("BillingClient", "Unbinding from service.")
                    client.e.unbindService(client.g)
                    client.g = null
                }
                client.f = null
                if (client.q != null) {
                    client.q.shutdownNow()
                    client.q = null
                }
            } catch (exception: Exception) {
                val exceptionText = exception.toString()
                // The capacity is the exception text length plus 48, the exact length of the fixed
                // prefix including its trailing space.
                zzb.h("BillingClient",
                    StringBuilder(exceptionText.length + 48)
                        .append("There was an exception while ending connection: ").append(exceptionText)
                        .toString())
            } finally {
                client.a = 3
            }
        }
        // After the ad view is destroyed, each fragment the adapter still holds is told that its
        // host is going away.
        bannerManager.adView.destroy()
        val adapter = getTabAdapter()
        if (adapter != null) {
            for (i in 0 until adapter.fragments.size) {
                if (adapter.fragments.get(i) != null) {
                    adapter.fragments.get(i)?.onHostDestroy()
                }
            }
        }
        // Matches the registration in onCreate. Without it the default bus would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        // Only non-pro users have the banner paused, while onResume updates it for every user.
        if (!isPro(bannerManager.activity)) {
            bannerManager.adView.pause()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 61) {
            // Only request code 61 is handled, and only the first result is read, since a single
            // permission is requested.
            if (grantResults.isNotEmpty()) {
                // An empty grantResults array means the request was interrupted, and no callback
                // runs.
                storagePermissionCallback?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Banner visibility is worked out again on each resume from the 15-minute gate on the last
        // banner click.
        bannerManager.updateBanner(AppHelper.hasMinutesPassed(AppHelper.getLastBannerClick(this), 15))

        val adapter = getTabAdapter()
        if (adapter != null) {
            for (i in 0 until adapter.fragments.size) {
                if (adapter.fragments.get(i) != null) {
                    adapter.fragments.get(i)?.onHostResume()
                }
            }
        }
        val tabs = findViewById<TabLayout>(ViewIds.tabs_holder)
        // Colours are read again on every resume, so changed values show up when the user returns
        // to this screen.
        tabs.setBackground(ColorDrawable(ViewUtils.getBackgroundColor(this)))
        tabs.setSelectedTabIndicatorColor(ViewUtils.getAccentColor(this))

        val currentPos = findViewById<ViewPager>(ViewIds.view_pager).currentItem
        tabs.getTabAt(currentPos)?.let { tab ->
            tab.icon?.let { drawable ->
                ViewUtils.tintDrawable(drawable, ViewUtils.getAccentColor(this))
            }
        }

        // The current tab gets the accent colour and the other two get the icon colour. For
        // example, current item 1 gives secondary 2 and tertiary 0, and current item 0 gives 1 and
        // 2.
        val secondaryIndex = when {
            findViewById<ViewPager>(ViewIds.view_pager).currentItem == 0 -> 1
            findViewById<ViewPager>(ViewIds.view_pager).currentItem == 1 -> 2
            else -> 0
        }

        tabs.getTabAt(secondaryIndex)?.let { tab ->
            tab.icon?.let { drawable ->
                ViewUtils.tintDrawable(drawable, ViewUtils.getIconColor(this))
            }
        }

        // tertiary tab
        val currentPosAgain = findViewById<ViewPager>(ViewIds.view_pager).currentItem
        // Any current item other than 0 or 1 gives tertiary 1, which leaves the pair 0 and 1 for
        // current item 2.
        val tertiaryIndex = when {
            currentPosAgain == 0 -> 2
            currentPosAgain == 1 -> 0
            else -> 1
        }

        tabs.getTabAt(tertiaryIndex)?.let { tab ->
            tab.icon?.let { drawable ->
                ViewUtils.tintDrawable(drawable, ViewUtils.getIconColor(this))
            }
        }
    }
}
