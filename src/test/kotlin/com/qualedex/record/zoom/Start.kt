/*
 * Runs as a JUnit test but acts as a launcher. It builds MainActivity from the launch intent and
 * plays the host's part for any service the activity started. It then prints the tabs, the page
 * class behind each tab, the warning state and whether the service started. Last, it renders the
 * window into a PNG using native graphics.
 */
package com.qualedex.record.zoom

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ui.gallery.MainPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.qualedex.record.zoom.service.FloatingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start command (README "Start"): Robolectric as the host starts the app from the launcher intent, with the
 * overlay permission granted unless -Doverlay=false, then prints the screen and writes target/main-window.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Any value other than "false", including a missing property, grants the permission.
        ShadowSettings.setCanDrawOverlays(System.getProperty("overlay") != "false")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The host's part: create the service that the activity started and hand it its intent.
        val serviceIntent = shadowOf(app).nextStartedService
        // Passing flags 0 and start id 1 delivers the intent as onStartCommand would receive it;
        // when no service was started, this step is skipped.
        if (serviceIntent != null) Robolectric.buildService(FloatingService::class.java, serviceIntent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = activity.findViewById<TabLayout>(R.id.tabs_holder)
        // This is null when the adapter has another type, and then every tab prints "-" for its
        // page.
        val pages = (activity.findViewById<ViewPager>(R.id.view_pager).adapter as? MainPagerAdapter)?.fragments
        println("tabs: ${tabs.tabCount}")
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i)!!
            println("tab $i: ${pages?.get(i)?.javaClass?.simpleName ?: "-"}, icon ${tab.icon != null}" + if (tab.isSelected) ", selected" else "")
        }
        println("overlay warning up: ${activity.findViewById<View>(R.id.layout_overlay).visibility == View.VISIBLE}")
        println("FloatingService started: ${serviceIntent?.component?.className == FloatingService::class.java.name}")

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so createBitmap throws if the window
        // has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, whose target folder must
        // already exist.
        val png = File("target/main-window.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: ${png.absolutePath}")
    }
}
