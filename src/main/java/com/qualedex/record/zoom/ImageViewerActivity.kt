/*
 * Shows one image file full screen with pinch zoom and offers delete, share and edit actions on
 * it. The file path arrives as the "path" intent extra, is loaded into the PhotoView by Glide and
 * is handed on unchanged to DeleteActivity, PhotoEditActivity and the share helper. Tapping the
 * image toggles the system bars, and a system UI visibility listener keeps the action row in step
 * with them. Delete runs as a result request, and onActivityResult closes this viewer with
 * RESULT_OK when the delete succeeds.
 */
package com.qualedex.record.zoom

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.github.chrisbanes.photoview.PhotoView
import com.qualedex.record.zoom.listeners.ResultListener
import com.qualedex.record.zoom.utils.AppUtils
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class ImageViewerActivity : AppCompatActivity(), ResultListener {
    var imagePath = ""
    var isImageLoaded: Boolean = false

    companion object{
        /**
         * Request code passed to startActivityForResult when opening DeleteActivity.
         */
        val deleteRequestCode : Int = 0
    }
    override fun onResult(value: Any?) {
        value as Boolean
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a delete that went through (RESULT_OK) closes this viewer and reports RESULT_OK; a
        // cancelled one leaves the image open.
        if (resultCode != Activity.RESULT_OK) return
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // On devices with a display cutout, this lets the window draw into the short-edge cutout
        // area so the image can reach the screen edges.
        if (AppUtils.supportsDisplayCutout())
        {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        title = ""
        supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent_navigation)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // String interpolation turns a missing extra into the text "null" rather than a Kotlin
        // null.
        imagePath = "${intent.getStringExtra("path")}"
        // These are layout-only flags: content is laid out behind the bars while the bars stay
        // shown, so the first tap takes the hide branch below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        Glide.with(this).load(imagePath).into(
            findViewById<PhotoView>(R.id.image_view))
        findViewById<PhotoView>(R.id.image_view).setOnClickListener{
            // Toggles between showing and hiding the system bars
            when(window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN){
                // A zero fullscreen bit means the bars are showing, so the hide flags are added;
                // otherwise only the layout flags remain and the bars come back.
                0 ->
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                else ->
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        // Keeps the action row above the navigation bar
        val params = findViewById<LinearLayout>(R.id.ll_action).layoutParams as ViewGroup.MarginLayoutParams

        // Looks up the platform's navigation bar height dimension; getIdentifier returns 0 when
        // the name is absent, which gives a zero margin.
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        val bottomMargin: Int = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0

        // Changes the row's own layout params during onCreate, before the first layout pass
        // applies them.
        params.setMargins(0, 0, 0, bottomMargin)


        // DeleteActivity receives the same path, and its result comes back through
        // onActivityResult.
        findViewById<ImageView>(R.id.bt_delete).setOnClickListener {
            startActivityForResult(Intent(this, DeleteActivity::class.java).putExtra("path", imagePath), deleteRequestCode)
        }
        findViewById<ImageView>(R.id.bt_share).setOnClickListener {
            AppUtils.shareImage(this, imagePath, null)
        }

        findViewById<ImageView>(R.id.bt_edit).setOnClickListener {
            startActivity(
                Intent(this, PhotoEditActivity::class.java)
                    .putExtra(
                        "path",
                        imagePath
                    )
            )
        }

        val decorView = window.decorView
        // The action row appears and disappears together with the system bars.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                findViewById<LinearLayout>(R.id.ll_action).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.ll_action).visibility = View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow just closes the viewer without setting a result.
            android.R.id.home -> {
                finish()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
