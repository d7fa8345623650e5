/*
 * Robolectric tests of the recordings page, index 0 of the main pager, through GalleryTabBase.
 * Each test fills the fake MediaStore, calls open with the number of rows it expects, and then
 * checks one of four things: list order, the record controls, playback, or the selection actions.
 * The record controls are driven by EventBus state events and are checked through the service
 * actions they start. Service intents are read in order from the queue that open clears, so each
 * nextServiceAction call consumes exactly the next started service.
 */
package app.ui.gallery

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ads.consent.InterstitialAdHelper
import app.model.CountHolder
import app.model.RecordingStoppedEvent
import app.model.SelectionState
import app.model.VisibilityState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.VideoPlayerActivity
import com.qualedex.record.zoom.ui.fragment.RecordFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class RecordingsTabTest : GalleryTabBase<RecordFragment>(0, R.id.rv_recordings_list) {
    private val adapter get() = list.adapter as RecordAdapter
    private fun <T : View> view(id: Int) = page.findViewById<T>(id)

    /**
     * Keeps the action after its last dot, so a full action ending in ".ACT_RECORD" gives
     * "ACT_RECORD"; !! fails when no service was started.
     */
    private fun nextServiceAction() = shadowOf(activity.application).nextStartedService.action!!.substringAfterLast('.')
    /**
     * Gives the drawable resource the button's image was created from, so icon changes compare as
     * resource ids.
     */
    private fun icon(id: Int) = shadowOf(view<FloatingActionButton>(id).drawable).createdFromResId

    @Test
    fun listsOwnVideosNewestFirstOrPlaceholder() {
        store.add("video", 1, "a.mp4", 100)
        store.add("video", 2, "b.mp4", 300)
        // A row of another owner, which the test expects the list to leave out; the fourth
        // argument orders the rows, 300 before 100.
        store.add("video", 3, "other.mp4", 200, owner = "other.app")
        open(2)
        assertEquals(listOf("b.mp4", "a.mp4"), adapter.records.map { it.title })
        assertEquals("b.mp4", row(0).findViewById<TextView>(R.id.tv_record_title).text.toString())
        assertEquals("01:05", row(0).findViewById<TextView>(R.id.tv_record_duration).text.toString())
        assertTrue(row(0).findViewById<TextView>(R.id.tv_record_date).text.startsWith("01.01.1970, "))
        assertEquals(View.GONE, view<Button>(R.id.tv_records_placeholder).visibility)

        // Emptying the table and then posting RecordingStoppedEvent makes the page reload and show
        // the placeholder.
        store.db.delete("video", null, null)
        EventBus.getDefault().post(RecordingStoppedEvent())
        waitUntil { view<Button>(R.id.tv_records_placeholder).visibility == View.VISIBLE }
        view<Button>(R.id.tv_records_placeholder).performClick()
        assertEquals("ACT_RECORD", nextServiceAction())
    }

    @Test
    fun recordControlsSendActionsAndFollowServiceEvents() {
        // Zero rows, so open waits only for the adapter.
        open(0)
        view<View>(R.id.bt_record).performClick()
        assertEquals("ACT_RECORD", nextServiceAction())

        EventBus.getDefault().post(VisibilityState(true))
        assertEquals(R.drawable.ic_stop_white_vector, icon(R.id.bt_record))
        assertEquals(View.VISIBLE, view<View>(R.id.tv_duration).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.bt_pause).visibility)
        // 65 seconds is 1 minute 5 seconds, shown as "01:05".
        EventBus.getDefault().post(CountHolder(65))
        assertEquals("01:05", view<TextView>(R.id.tv_duration).text.toString())
        EventBus.getDefault().post(SelectionState(true))
        assertEquals(R.drawable.ic_record_orange_vector, icon(R.id.bt_pause))

        view<View>(R.id.bt_pause).performClick()
        assertEquals("ACT_PAUSE", nextServiceAction())
        view<View>(R.id.bt_cancel).performClick()
        assertEquals("ACT_CANCEL", nextServiceAction())
        // After a stop, a loaded interstitial shows to a user who is not pro.
        val ad = InterstitialAd(activity).apply { loadAd(AdRequest.Builder().build()) }
        // A loaded ad in the static slot makes the next stop show it once.
        InterstitialAdHelper.interstitialAd = ad
        waitUntil { ad.isLoaded }
        view<View>(R.id.bt_record).performClick()
        assertEquals("ACT_STOP", nextServiceAction())
        assertEquals(1, ad.shownCount)

        EventBus.getDefault().post(VisibilityState(false))
        assertEquals(R.drawable.ic_record_white_vector, icon(R.id.bt_record))
        assertEquals(View.GONE, view<View>(R.id.bt_cancel).visibility)
    }

    @Test
    fun tapPlaysTheRecording() {
        store.add("video", 7, "a.mp4", 100)
        open(1)
        // Request code 65; the path extra must be the content URI built from MediaStore id 7.
        val started = tapStarts(65, VideoPlayerActivity::class.java)
        assertEquals("content://media/external/video/media/7", started.getStringExtra("path"))
    }

    @Test
    fun selectionActions() {
        store.add("video", 1, "a.mp4", 100)
        store.add("video", 2, "b.mp4", 200)
        store.add("video", 3, "c.mp4", 300)
        open(3)
        // Row 2 is a.mp4, the oldest, so the rename dialog opens with "a" and refuses an empty
        // name and "a?" with their toasts.
        row(2).performLongClick()
        adapter.onActionItemClick(R.id.act_rename)
        val dialog = rename("a", listOf("" to R.string.please_enter_name, "a?" to R.string.invalid_name), "clip.mp4")
        waitUntil { !dialog.isShowing && adapter.records.any { it.title == "clip.mp4" } }
        assertEquals(listOf("clip.mp4", "b.mp4", "c.mp4"), store.names("video"))

        // Row 0 is now c.mp4, id 3, which gives the content URI ending in 3.
        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_open_with)
        openedWith("content://media/external/video/media/3", "video/mp4")

        // Dragging after the long press extends the selection to the rows passed over.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, row(2).top + 1f, 0))
        // The drag from row 0 to row 2 selects ids 3, 2 and 1.
        assertEquals(setOf(3, 2, 1), adapter.selectedIds)
        adapter.onActionItemClick(R.id.act_share)
        assertEquals(3, streams(shared()))

        adapter.onActionItemClick(R.id.act_delete)
        // Deleting all three rows must empty the table and bring the placeholder back.
        confirmDelete("Delete 3 recordings?")
        waitUntil { view<Button>(R.id.tv_records_placeholder).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), store.names("video"))
    }
}
