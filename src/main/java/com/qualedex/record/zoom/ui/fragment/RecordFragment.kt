/*
 * Shows the app's saved screen recordings and the record, pause and cancel controls, and drives a
 * recording service through intents. When the view is attached it registers with the default
 * EventBus, loads the list and wires the buttons. Bus events then set the isRecording and isPaused
 * flags, the duration label and the button icons. Loading runs on a background coroutine, reads
 * either MediaStore or the save folder depending on scoped storage, and posts the result to the
 * main looper to fill or refresh a RecordAdapter. Opening a record hands off to a player activity.
 */
package com.qualedex.record.zoom.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import com.qualedex.record.zoom.R.id as ViewIds
import app.ads.consent.InterstitialAdHelper
import app.ui.callbacks.RecordCallback
import app.model.CountHolder
import app.model.RecordingStoppedEvent
import app.model.RefreshEvent
import app.model.SelectionState
import app.model.VideoRecord
import app.model.VisibilityState
import app.ui.gallery.RecordAdapter
import app.ui.listeners.AdContainerLayout
import app.ui.listeners.RecordScrollUpdater
import app.billing.purchase.getIntValue
import app.billing.purchase.getSaveRecordingsFolder
import app.billing.purchase.getStringValue
import app.billing.purchase.getVideoDuration
import app.billing.purchase.isPauseSupported
import app.billing.purchase.isPro
import app.billing.purchase.ViewUtils
import app.billing.purchase.isVideoFile
import app.billing.purchase.visible
import app.billing.purchase.toVideoContentUri
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.VideoPlayerActivity
import com.qualedex.record.zoom.service.FloatingService
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Built from a Context and AttributeSet like an inflated view, it uses onAttachedToWindow as its
 * setup point and passes itself to RecordAdapter as the RecordCallback.
 */
class RecordFragment(context: Context, attributeSet: AttributeSet) :
    AdContainerLayout(context, attributeSet), RecordCallback {
    /**
     * Set from SelectionState events and also flipped locally by togglePause; it picks the pause
     * button's icon.
     */
    private var isPaused = false
    /**
     * Set only from VisibilityState events; it picks the record icon and which intent
     * toggleRecording sends.
     */
    private var isRecording = false
    /**
     * Empty until the first attach or release, and release skips the comparison while it is empty.
     */
    private var storagePath = ""
    private var lastActionTime = 0L

    /**
     * Reloads the list only when a folder was remembered and the current save folder differs. For
     * example, a remembered "/A" and a current "/B" trigger setupAdapter(false), and storagePath
     * then becomes "/B".
     */
    override fun release() {
        if (storagePath.isNotEmpty()) {
            val latestPath = getSaveRecordingsFolder(context)
            if (latestPath != storagePath) {
                // storage folder changed, refresh
                setupAdapter(false)
            }
        }
        storagePath = getSaveRecordingsFolder(context)
    }

    override fun refresh() {}

    /**
     * The "path" extra is a file path in legacy mode and a content URI string in MediaStore mode.
     * The cast requires the view to live in an AppCompatActivity, and request code 65 lets that
     * activity recognise the result.
     */
    override fun onRecordSelected(record: VideoRecord?) {
        val intent = Intent(context, VideoPlayerActivity::class.java).apply {
            putExtra("path", record?.path)
        }
        (context as AppCompatActivity).startActivityForResult(intent, 65)
    }

    override fun onDismissed() {
        setupAdapter(false)
    }

    /**
     * Main thread mode is needed because setupAdapter touches the progress bar before it starts
     * loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doRefresh(refreshMessage: RefreshEvent) {
        setupAdapter(false)
    }

    /**
     * The event's visible flag is taken as the recording state. The duration label, cancel button
     * and, when supported, pause button are shown or hidden together. When pause is unsupported it
     * is left alone, so it stays hidden from onAttachedToWindow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gotStatusEvent(e: VisibilityState) {
        isRecording = e.visible
        findViewById<FloatingActionButton>(ViewIds.bt_record).setImageDrawable(getRecordIcon())
        if (isRecording) {
            ViewUtils.showView(findViewById<TextView>(ViewIds.tv_duration))
            if (isPauseSupported()) {
                ViewUtils.showView(findViewById<FloatingActionButton>(ViewIds.bt_pause))
            }
            ViewUtils.showView(findViewById<FloatingActionButton>(ViewIds.bt_cancel))
        } else {
            ViewUtils.hideView(findViewById<TextView>(ViewIds.tv_duration))
            if (isPauseSupported()) {
                ViewUtils.hideView(findViewById<FloatingActionButton>(ViewIds.bt_pause))
            }
            ViewUtils.hideView(findViewById<FloatingActionButton>(ViewIds.bt_cancel))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gotDurationEvent(e: CountHolder) {
        val duration = e.value
        findViewById<TextView>(ViewIds.tv_duration).text = ViewUtils.formatTime(duration)
    }

    /**
     * The reported pause state overwrites any local flip made by togglePause, then the icon is
     * redrawn from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gotPausedEvent(e: SelectionState) {
        isPaused = e.selected
        if (isPauseSupported()) {
            findViewById<FloatingActionButton>(ViewIds.bt_pause).setImageDrawable(getPauseIcon())
        }
    }

    /**
     * Hides the timer and reloads the list so the finished recording appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun recordingCompleted(d: RecordingStoppedEvent) {
        ViewUtils.hideView(findViewById<TextView>(ViewIds.tv_duration))
        setupAdapter(false)
    }

    /**
     * Registers with the bus before sending ACT_GET_INFO, so any status events sent in reply reach
     * the subscribers. storagePath is captured last as the baseline that release compares against.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
        setupAdapter(false)

        // Resets the custom scroller to the top and binds it to the recordings list, with a
        // RecordScrollUpdater built on this view.
        findViewById<CustomScroller>(ViewIds.records_customscroller).setScrollToY(0)
        findViewById<CustomScroller>(ViewIds.records_customscroller)
            .bindRecyclerView(findViewById<CustomRecyclerView>(ViewIds.rv_recordings_list), callback = RecordScrollUpdater(this))

        // The placeholder button shown for an empty list starts a recording just like the record
        // button.
        findViewById<Button>(ViewIds.tv_records_placeholder).setOnClickListener { toggleRecording() }
        findViewById<FloatingActionButton>(ViewIds.bt_record).setOnClickListener { toggleRecording() }
        findViewById<FloatingActionButton>(ViewIds.bt_cancel).setOnClickListener { cancelRecording() }
        findViewById<FloatingActionButton>(ViewIds.bt_pause).setOnClickListener { togglePause() }

        // gotStatusEvent never shows the pause button when pause is unsupported, so hiding it here
        // keeps it hidden for good.
        if (!isPauseSupported()) {
            ViewUtils.hideView(findViewById<FloatingActionButton>(ViewIds.bt_pause))
        }

        val intent = Intent(context, FloatingService::class.java)
        intent.action = "com.qualedex.record.zoom.ACT_GET_INFO"
        context.startService(intent)

        storagePath = getSaveRecordingsFolder(context)
    }

    /**
     * While paused, the record icon offers resuming; otherwise the pause icon is shown.
     */
    private fun getPauseIcon(): Drawable {
        return resources.getDrawable(if (isPaused) R.drawable.ic_record_orange_vector else R.drawable.ic_pause_orange_vector)
    }

    private fun getRecordIcon(): Drawable {
        return resources.getDrawable(if (isRecording) R.drawable.ic_stop_white_vector else R.drawable.ic_record_white_vector)
    }

    /**
     * Scoped storage lists this app's MediaStore videos; otherwise the save folder is scanned
     * directly.
     */
    private fun getRecords(): ArrayList<VideoRecord> {
        return if (ViewUtils.isScopedStorage()) {
            getMediaStoreRecords()
        } else {
            getLegacyRecords()
        }
    }

    /**
     * If listFiles returns null, for example when the folder does not exist, an empty list is
     * returned. id comes from File.hashCode, time is lastModified in whole seconds, and duration
     * falls back to 0 when getVideoDuration gives null.
     */
    private fun getLegacyRecords(): ArrayList<VideoRecord> {
        val records = ArrayList<VideoRecord>()
        val saveFolder = getSaveRecordingsFolder(context)
        val baseDir = File(saveFolder)
        val files = baseDir.listFiles()
        if (files != null) {
            val videoFiles = ArrayList<File>()
            for (file in files) {
                if (file.isVideoFile()) {
                    videoFiles.add(file)
                }
            }
            for (file in videoFiles) {
                val id = file.hashCode()
                val path = file.absolutePath
                val time = (file.lastModified() / 1000).toInt()
                val name = file.name
                val duration = file.absolutePath.getVideoDuration() ?: 0
                val size = file.length().toInt()

                // Width and height are joined as, for example, 1080 and 1920 giving "1080x1920".
                // Any exception keeps "Unknown", and the record is still added.
                var resolution = "Unknown"
                try {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(file.absolutePath)
                    val metaW = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val metaH = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    resolution = "${metaW}x$metaH"
                    retriever.release()
                } catch (e: Exception) {
                }
                val record = VideoRecord(id, name, path, time, duration, size, resolution)
                records.add(record)
            }
            // Comparing o2 before o1 sorts newest first: modified 200 comes before 100. A single
            // record needs no sort.
            if (records.size > 1) {
                class DateDescComparator : Comparator<VideoRecord> {
                    override fun compare(o1: VideoRecord?, o2: VideoRecord?): Int {
                        return Integer.compare(o2!!.modified, o1!!.modified)
                    }
                }
                records.sortWith(DateDescComparator())
            }
        }
        return records
    }

    /**
     * Queries the primary external video collection for rows whose owner package is this app,
     * newest DATE_ADDED first. A null cursor yields an empty list.
     */
    @SuppressLint("InlinedApi")
    private fun getMediaStoreRecords(): ArrayList<VideoRecord> {
        val records = ArrayList<VideoRecord>()
        val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RESOLUTION
        )
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val selection = "${MediaStore.Video.Media.OWNER_PACKAGE_NAME} = ?"
        val selectionArgs = arrayOf(context.packageName)
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        context.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getIntValue(MediaStore.Video.Media._ID)
                    val name = cursor.getStringValue(MediaStore.Video.Media.DISPLAY_NAME)
                    val time = cursor.getIntValue(MediaStore.Video.Media.DATE_ADDED)
                    // DURATION is in milliseconds and integer division truncates it to seconds, so
                    // 65900 becomes 65.
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000
                    val size = cursor.getIntValue(MediaStore.Video.Media.SIZE)
                    val contentUri = id.toLong().toVideoContentUri()

                    // If RESOLUTION cannot be read, the resolution stays an empty string.
                    var resolution = ""
                    try {
                        resolution = cursor.getStringValue(MediaStore.Video.Media.RESOLUTION)
                    } catch (e: Exception) {
                    }

                    // A zero duration is re-read from the file's metadata and rounded to the
                    // nearest second, so 1500 ms gives 2. Any failure leaves 0.
                    var videoDuration = duration
                    if (videoDuration == 0L) {
                        try {
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(context, contentUri)
                            val roundedDuration = Math.round(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong() / 1000.0).toLong()
                            videoDuration = roundedDuration
                            retriever.release()
                        } catch (e: Exception) {
                            videoDuration = 0
                        }
                    }

                    // A zero size is replaced by the stream's available() count, or 0 if opening
                    // or reading the stream fails.
                    var finalSize = size
                    if (finalSize == 0) {
                        try {
                            val inputStream = context.contentResolver.openInputStream(contentUri)
                            finalSize = inputStream?.use { it.available() } ?: 0
                        } catch (e: Exception) {
                            finalSize = 0
                        }
                    }

                    // The content URI string becomes the record's path, which onRecordSelected
                    // passes to the player.
                    records.add(VideoRecord(id, name, contentUri.toString(), time, videoDuration.toInt(), finalSize, resolution))
                } while (cursor.moveToNext())
            }
        }

        return records
    }

    /**
     * Shows the progress bar, loads on GlobalScope, then posts back to the main looper to hide it
     * and toggle the empty placeholder. With an existing adapter and forceUpdate false, the list
     * is swapped only if its hashCode changed. Otherwise a new RecordAdapter is built, but only
     * when the context is an AppCompatActivity. All callers in this class pass false, so a new
     * adapter is built only when no RecordAdapter is set yet.
     */
    private fun setupAdapter(forceUpdate: Boolean) {
        var records: ArrayList<VideoRecord>? = null
        findViewById<ContentLoadingProgressBar>(ViewIds.clp_videos).show()
        GlobalScope.launch {
            records = getRecords()
            Handler(Looper.getMainLooper()).post {
                findViewById<ContentLoadingProgressBar>(ViewIds.clp_videos).hide()
                findViewById<Button>(ViewIds.tv_records_placeholder).visible(records.isNullOrEmpty())
                val adapter = getRecordsAdapter()
                if (adapter != null && !forceUpdate) {
                    val newItems = records!!
                    // ArrayList.hashCode combines the element hashes, so whether an unchanged list
                    // skips the rebind depends on VideoRecord's hashCode.
                    if (adapter.records.hashCode() != newItems.hashCode()) {
                        adapter.records = newItems
                        adapter.notifyDataSetChanged()
                        adapter.onRecordsChanged()
                    }
                    // The scroller is notified even when the list is unchanged.
                    adapter.scroller?.onContentChanged()
                    return@post
                }
                if (context is AppCompatActivity) {
                    val newAdapter = RecordAdapter(context as AppCompatActivity, records!!,
                            this@RecordFragment,
                            findViewById<CustomRecyclerView>(ViewIds.rv_recordings_list),
                            findViewById<CustomScroller>(ViewIds.records_customscroller)) { onRecordSelected(it as VideoRecord) }
                    findViewById<CustomRecyclerView>(ViewIds.rv_recordings_list).adapter = newAdapter
                }
            }
        }
    }

    private fun getRecordsAdapter(): RecordAdapter? {
        val view = findViewById<CustomRecyclerView>(ViewIds.rv_recordings_list)
        if (view.adapter is RecordAdapter) {
            return (view.adapter as RecordAdapter)
        }
        return null
    }

    /**
     * Sends ACT_PAUSE and flips the local flag. The icon is redrawn only when gotPausedEvent
     * arrives.
     */
    private fun togglePause() {
        val intent = Intent(context, FloatingService::class.java)
        intent.action = "com.qualedex.record.zoom.ACT_PAUSE"
        context.startService(intent)
        isPaused = !isPaused
    }

    /**
     * Only sends ACT_CANCEL; the controls are hidden later by a VisibilityState event.
     */
    private fun cancelRecording() {
        val intent = Intent(context, FloatingService::class.java)
        intent.action = "com.qualedex.record.zoom.ACT_CANCEL"
        context.startService(intent)
    }

    /**
     * The icon is redrawn from the current isRecording before any intent is sent, and the flag
     * changes only when a VisibilityState event arrives. Stopping also shows the interstitial ad,
     * but only for non-pro users and only when one has loaded.
     */
    private fun toggleRecording() {
        findViewById<FloatingActionButton>(ViewIds.bt_record).setImageDrawable(getRecordIcon())
        if (!isRecording) {
            val intent = Intent(context, FloatingService::class.java)
            intent.action = "com.qualedex.record.zoom.ACT_RECORD"
            context.startService(intent)
        } else {
            val intent = Intent(context, FloatingService::class.java)
            intent.action = "com.qualedex.record.zoom.ACT_STOP"
            context.startService(intent)
            val interAd = InterstitialAdHelper.interstitialAd
            if (interAd != null && !isPro(context)) {
                if (interAd.isLoaded()) {
                    interAd.show()
                }
            }
        }
    }
}
