package app.ui.gallery

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.model.ScreenshotTakenEvent
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.fragment.ScreenshotFragment
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenshotsTabTest {
    private lateinit var store: FakeMediaStore
    private lateinit var activity: MainActivity
    private lateinit var page: ScreenshotFragment
    private val list get() = page.findViewById<CustomRecyclerView>(R.id.rv_screenshots_list)
    private val adapter get() = list.adapter as ScreenshotAdapter
    private val placeholder get() = page.findViewById<TextView>(R.id.tv_screenshots_placeholder)

    @Before
    fun setUp() {
        store = FakeMediaStore.register()
    }

    @After
    fun tearDown() {
        page.onHostDestroy()
        store.db.close()
    }

    // The page inside MainActivity (overlays allowed, so the pager is set up at once).
    private fun open(rows: Int) {
        ShadowSettings.setCanDrawOverlays(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 1
        page = (pager.adapter as MainPagerAdapter).fragments[1] as ScreenshotFragment
        waitUntil { list.adapter != null && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null) }
        shadowOf(activity.application).clearStartedServices()
    }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsOwnImagesNewestFirstThenPlaceholder() {
        store.add("images", 1, "a.jpg", 100)
        store.add("images", 2, "b.jpg", 300)
        store.add("images", 3, "other.jpg", 200, owner = "other.app")
        open(2)
        assertEquals(listOf("b.jpg", "a.jpg"), adapter.screenshots.map { it.title })
        assertEquals("b.jpg", row(0).findViewById<TextView>(R.id.tv_screenshot_title).text.toString())
        assertTrue(row(0).findViewById<TextView>(R.id.tv_screenshot_date).text.startsWith("01.01.1970, "))
        assertEquals(View.GONE, placeholder.visibility)

        store.db.delete("images", null, null)
        EventBus.getDefault().post(ScreenshotTakenEvent())
        waitUntil { placeholder.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_screenshots_found), placeholder.text)
    }

    @Test
    fun tapStartsEditorAndRefreshReloads() {
        store.add("images", 1, "a.jpg", 100)
        open(1)
        row(0).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(132, started.requestCode)
        assertEquals(EditImageActivity::class.java.name, started.intent.component!!.className)
        assertEquals("content://media/external/images/media/1", started.intent.getStringExtra("source_path"))
        val output = started.intent.getStringExtra("output_path")!!
        assertTrue(output, output.startsWith(activity.cacheDir.toString() + "/") && output.endsWith(".jpg"))
        store.add("images", 2, "edited.jpg", 500)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitUntil { adapter.screenshots.map { it.title } == listOf("edited.jpg", "a.jpg") }
    }

    @Test
    fun deleteAfterConfirmingRemovesRowsAndReloadsWhenEmpty() {
        store.add("images", 1, "a.jpg", 100)
        store.add("images", 2, "b.jpg", 200)
        store.add("images", 3, "c.jpg", 300)
        open(3)
        row(0).performLongClick()
        assertEquals(setOf(3), adapter.selectedIds)
        adapter.onActionItemClick(R.id.act_delete)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete \"c.jpg\"?", shadowOf(dialog).message)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { adapter.itemCount == 2 && adapter.selectedIds.isEmpty() }
        assertEquals(listOf("a.jpg", "b.jpg"), store.names("images"))

        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_select_all)
        assertEquals(setOf(1, 2), adapter.selectedIds)
        adapter.onActionItemClick(R.id.act_delete)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete 2 screenshots?", shadowOf(dialog).message)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { placeholder.visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), store.names("images"))
    }

    @Test
    fun renameOpenWithAndShare() {
        store.add("images", 1, "a.jpg", 100)
        store.add("images", 2, "b.jpg", 50)
        open(2)
        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.et_rename_record_title)!!
        assertEquals("a", name.text.toString())
        for ((text, message) in listOf(" " to R.string.please_enter_name, "a:b" to R.string.invalid_name)) {
            name.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(message) }
            assertTrue(dialog.isShowing)
        }
        name.setText("shot")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing && adapter.screenshots.map { it.title } == listOf("shot.jpg", "b.jpg") }
        assertEquals(listOf("shot.jpg", "b.jpg"), store.names("images"))

        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_open_with)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://media/external/images/media/1", view.data.toString())
        assertEquals("image/jpeg", view.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags)
        adapter.onActionItemClick(R.id.act_select_all)
        adapter.onActionItemClick(R.id.act_share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }
}
