/*
 * Shows the app's own screenshots in a RecyclerView and opens an image editor when one is tapped.
 * Records come from MediaStore rows owned by this package when ViewUtils.isScopedStorage() is
 * true, or else from scanning the save folder. setupAdapter loads them on a GlobalScope coroutine
 * and posts the view update to the main looper. Attaching to a window registers with EventBus,
 * runs the first load and hooks the custom scroller to the list. RefreshEvent,
 * ScreenshotTakenEvent, onRefresh and a changed save folder seen in release all reload through
 * setupAdapter(false), which keeps the existing adapter.
 */
package com.qualedex.record.zoom.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.ViewUtils
import app.billing.purchase.getIntValue
import app.billing.purchase.getMediaStoreScreenshotUri
import app.billing.purchase.getSaveScreenshotFolder
import app.billing.purchase.getStringValue
import app.billing.purchase.isScreenshotFile
import app.billing.purchase.visible
import app.model.RefreshEvent
import app.model.ScreenshotTakenEvent
import app.model.ScreenshotRecord
import app.ui.callbacks.ListCallback
import app.ui.gallery.ScreenshotAdapter
import app.ui.listeners.AdContainerLayout
import app.ui.listeners.ScreenshotScrollUpdater
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScreenshotFragment(context: Context, attributeSet: AttributeSet) : AdContainerLayout(context, attributeSet),
    ListCallback {

    /**
     * Holds the save folder seen at the last attach or release. While it is empty, release skips
     * the folder comparison.
     */
    internal var lastStoragePath = ""

    private fun getLegacyScreenshots(): ArrayList<ScreenshotRecord> {
        val output = arrayListOf<ScreenshotRecord>()
        val folder = context.getSaveScreenshotFolder()

        // listFiles returns null when the folder is missing or unreadable, and the method then
        // returns an empty list.
        val files = File(folder).listFiles()?.filter { it.isScreenshotFile() }
        files?.forEach { file ->
            val screenshot = ScreenshotRecord(
                id = file.hashCode(),
                title = file.name,
                path = file.absolutePath,
                modified = (file.lastModified() / 1000).toInt(),
                size = file.length().toInt(),
            )
            output.add(screenshot)
        }

        // Sorts newest first with DateComparator. Lists of zero or one item are already in order.
        if (output.size > 1) {
            output.sortWith(DateComparator())
        }
        return output
    }

    /**
     * Queries the primary external image collection for rows owned by this package, newest
     * DATE_ADDED first. It is only reached through getScreenshots when scoped storage is in use.
     */
    @SuppressLint("InlinedApi")
    private fun getMediaStoreScreenshots(): ArrayList<ScreenshotRecord> {
        val output = arrayListOf<ScreenshotRecord>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE
        )
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The package name is bound through args rather than placed in the selection text.
        val selection = "${MediaStore.Images.Media.OWNER_PACKAGE_NAME} = ?"
        val args = arrayOf(context.packageName)
        val cursor = context.contentResolver.query(collection, projection, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC")

        // A null cursor or an empty result leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id = cursor.getIntValue(MediaStore.Images.Media._ID)
                val name = cursor.getStringValue(MediaStore.Images.Media.DISPLAY_NAME)
                val date = cursor.getIntValue(MediaStore.Images.Media.DATE_ADDED)
                var size = cursor.getIntValue(MediaStore.Images.Media.SIZE)
                // Under scoped storage, path holds the content URI string rather than a file path,
                // and the editor receives this string as its source.
                val contentUri = getMediaStoreScreenshotUri(id.toLong())
                // When SIZE is 0, the size falls back to available() on an opened stream. A null
                // stream or any exception gives 0.
                if (size == 0) {
                    size = try {
                        val inputStream = context.contentResolver.openInputStream(contentUri)
                        inputStream?.use { it.available() } ?: 0
                    } catch (e: Exception) {
                        0
                    }
                }

                val screenshot = ScreenshotRecord(
                    id = id,
                    title = name,
                    path = contentUri.toString(),
                    modified = date,
                    size = size
                )
                output.add(screenshot)
            } while (cursor.moveToNext())
        }

        cursor?.close()
        return output
    }

    private fun getScreenshots(): ArrayList<ScreenshotRecord> {
        return if (ViewUtils.isScopedStorage()) {
            getMediaStoreScreenshots()
        } else {
            getLegacyScreenshots()
        }
    }

    /**
     * Returns null when no adapter is set yet or the adapter is another type. setupAdapter treats
     * null as the cue to build a new one.
     */
    private fun getScreenshotsAdapter() = findViewById<CustomRecyclerView>(ViewIds.rv_screenshots_list).adapter
        as? ScreenshotAdapter

    /**
     * Orders by modified, descending, because the arguments are swapped. A record with modified
     * 200 sorts before one with 100.
     */
    class DateComparator : Comparator<ScreenshotRecord> {
        override fun compare(x: ScreenshotRecord, y: ScreenshotRecord): Int {
            return compareValues(y.modified, x.modified)
        }
    }

    override fun onRefresh() {
        setupAdapter(false)
    }

    /**
     * Shows the progress bar and loads records off the main thread. Then, on the main thread, it
     * hides the bar, toggles the placeholder, and either builds a new ScreenshotAdapter (when none
     * exists or forceNew is true) or swaps the new list into the current one.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun setupAdapter(forceNew: Boolean) {
        var records: ArrayList<ScreenshotRecord>? = null
        findViewById<ContentLoadingProgressBar>(ViewIds.clp_screenshots).show()
        GlobalScope.launch {
            records = getScreenshots()

            // Views may only be touched on the main thread, so the result is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                findViewById<ContentLoadingProgressBar>(ViewIds.clp_screenshots).hide()
                val placeholder = findViewById<TextView>(ViewIds.tv_screenshots_placeholder)

                placeholder.visible(records.isNullOrEmpty())
                if (records.isNullOrEmpty()) {
                    placeholder.text = context.getString(R.string.no_screenshots_found)
                }

                val adapter = getScreenshotsAdapter()
                if (adapter == null || forceNew) {
                    // A new adapter is only built when the context is an AppCompatActivity.
                    // Otherwise nothing is attached.
                    if (context is AppCompatActivity) {
                        val recyclerView = findViewById<CustomRecyclerView>(ViewIds.rv_screenshots_list)
                        val customScroller = findViewById<CustomScroller>(ViewIds.screenshots_customscroller)
                        val newAdapter = ScreenshotAdapter(context as AppCompatActivity, records!!, this@ScreenshotFragment, recyclerView, customScroller) {
                            onScreenshotClicked(it as ScreenshotRecord)
                        }
                        recyclerView.adapter = newAdapter
                    }
                    // Returns early so the diff below never runs against a null adapter or a newly
                    // built one.
                    return@post
                }

                val newItems = records!!
                // ArrayList.hashCode combines the element hashes. An unchanged list therefore
                // skips notifyDataSetChanged and updateScroller.
                if (newItems.hashCode() != adapter.screenshots.hashCode()) {
                    adapter.screenshots = newItems
                    adapter.notifyDataSetChanged()
                    adapter.updateScroller()
                }
                adapter.scroller?.update()
            }
        }
    }

    /**
     * Picks an output folder: the cache directory under scoped storage, or else the save folder,
     * created if missing. If the folder can't be created, it shows a toast and returns. Otherwise
     * it launches EditImageActivity with the editing features on, the source and output paths, and
     * request code 132.
     */
    override fun onScreenshotClicked(screenshot: ScreenshotRecord?) {
        val outputFolder = if (ViewUtils.isScopedStorage()) {
            context.cacheDir.toString()
        } else {
            val saveFolder = File(context.getSaveScreenshotFolder())
            if (saveFolder.exists() || saveFolder.mkdirs()) {
                saveFolder.absolutePath
            } else {
                ViewUtils.showToast(context, context.getString(R.string.cannot_edit_screenshot))
                return
            }
        }

        // Output file name is ViewUtils.generateFileName() plus .jpg.
        val editedPath = "${outputFolder}/${ViewUtils.generateFileName()}.jpg"
        val imagePath = screenshot?.path

        val intent = Intent(context, EditImageActivity::class.java)
        // optional flags
        intent.putExtra("add_text_feature", true)
        intent.putExtra("paint_feature", true)
        intent.putExtra("rotate_feature", true)
        intent.putExtra("crop_feature", true)
        intent.putExtra("brightness_feature", true)
        intent.putExtra("saturation_feature", true)

        // source path
        if (imagePath.isNullOrBlank()) {
            // A null screenshot or a blank path ends here with an exception, before the editor is
            // started.
            throw Exception("Output image path required. Use withOutputPath(path) to provide the output image path.")
        } else {
            intent.putExtra("source_path", imagePath)
        }
        // output path
        if (editedPath.isNullOrBlank()) {
            throw Exception("Output image path required. Use withOutputPath(path) to provide the output image path.")
        } else {
            intent.putExtra("output_path", editedPath)
        }

        // The context is cast to AppCompatActivity to start the editor for a result.
        EditImageActivity.start(context as AppCompatActivity, intent, 132)
    }

    /**
     * EventBus delivers this on the main thread once onAttachedToWindow has registered the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doRefresh(@Suppress("UNUSED_PARAMETER") event: RefreshEvent) {
        setupAdapter(false)
    }

    override fun refresh() {
    }

    /**
     * Reloads only when the save folder differs from the one last recorded, then records the
     * current folder for the next call.
     */
    override fun release() {
        if (lastStoragePath.isNotEmpty()) {
            if (context.getSaveScreenshotFolder() != lastStoragePath) {
                setupAdapter(false)
            }
        }
        lastStoragePath = context.getSaveScreenshotFolder()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering here lets RefreshEvent and ScreenshotTakenEvent reach the main-thread
        // subscribers below.
        EventBus.getDefault().register(this)
        setupAdapter(false)
        // Resets the scroller to the top before attaching it to the list.
        findViewById<CustomScroller>(ViewIds.screenshots_customscroller).setScrollToY(0)
        findViewById<CustomScroller>(ViewIds.screenshots_customscroller).attachTo(findViewById<CustomRecyclerView>(ViewIds.rv_screenshots_list), updateListener = ScreenshotScrollUpdater(this))
        lastStoragePath = context.getSaveScreenshotFolder()
    }

    /**
     * Reloads so a newly taken screenshot appears in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun screenshotCompleted(@Suppress("UNUSED_PARAMETER") event: ScreenshotTakenEvent) {
        setupAdapter(false)
    }

}
