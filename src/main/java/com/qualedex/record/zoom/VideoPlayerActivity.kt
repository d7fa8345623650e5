/*
 * Plays the video named by the "path" extra full screen, with a MediaControls bar anchored to the
 * VideoView and lifted above the navigation bar. A tap on buffer_view switches between visible
 * controls and an immersive mode with hidden system bars. The activity finishes with RESULT_OK
 * when playback completes, and with the default canceled result on back or Up.
 */
package com.qualedex.record.zoom

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.VideoView
import app.billing.MediaControls
import app.billing.purchase.getVideoUri
import app.billing.purchase.supportsDisplayCutout
import androidx.appcompat.app.AppCompatActivity

class VideoPlayerActivity : AppCompatActivity() {

    private var controlsHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // On devices that support it, content extends into the display cutout on the short edges.
        if (supportsDisplayCutout()) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        title = ""
        supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent_navigation)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val path = intent.getStringExtra("path")
        val controller = MediaControls(this)
        // This listener exists from Android P onward; it returns true, so every unhandled key is
        // consumed, and releasing back hides the controls and closes the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            controller.addOnUnhandledKeyEventListener(object : View.OnUnhandledKeyEventListener {
                override fun onUnhandledKeyEvent(v: View, event: KeyEvent): Boolean {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                        controller.hide()
                        finish()
                    }
                    return true
                }
            })
        }
        val params = (controller.layoutParams as ViewGroup.MarginLayoutParams)
        // Reads the platform navigation bar height; if the resource is missing the id is 0, the
        // margin is 0 and the controls sit at the bottom edge.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navBarHeight = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        params.setMargins(0, 0, 0, navBarHeight)
        val videoView = findViewById<VideoView>(R.id.video_view)
        controller.setAnchorView(videoView)
        videoView.setOnCompletionListener {
            setResult(RESULT_OK, Intent())
            finish()
        }

        videoView.setMediaController(controller)
        // The path extra is required: if it is missing, the !! throws.
        videoView.setVideoURI(getVideoUri(path!!))
        videoView.start()
        hideSystemUi()
        findViewById<VideoView>(R.id.buffer_view).setOnClickListener {
            // The flag starts false, so the first tap hides the controls and enters immersive
            // mode, and the next tap shows them with show(0) and restores the layout-only flags.
            controlsHidden = !controlsHidden
            if (controlsHidden) {
                controller.hide()
                window
                    .decorView
                    .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
            } else {
                controller.show(0)
                hideSystemUi()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets only layout flags: content is laid out behind the status and navigation bars, but the
     * bars stay visible.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
