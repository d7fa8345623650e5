/*
 * Checks the gallery's screenshots tab under Robolectric. Each test seeds media rows through the
 * base class's store, opens the tab and drives the adapter's rows and action items. It then checks
 * both the list on screen and the rows left in the store. Changes made outside the list only
 * appear after an event, an activity result or an action makes the tab reload, so those checks
 * poll with waitUntil instead of asserting at once. Each open call passes the number of the app's
 * own images that the test added.
 */
package app.ui.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.model.ScreenshotTakenEvent
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.fragment.ScreenshotFragment
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class ScreenshotsTabTest : GalleryTabBase<ScreenshotFragment>(1, R.id.rv_screenshots_list) {
    /**
     * These are getters, not stored values, so each use reads whatever adapter and placeholder
     * view the tab holds at that moment.
     */
    private val adapter get() = list.adapter as ScreenshotAdapter
    private val placeholder get() = page.findViewById<TextView>(R.id.tv_screenshots_placeholder)

    @Test
    fun listsOwnImagesNewestFirstThenPlaceholder() {
        // The last number orders the list: 300 sorts above 100, so b.jpg is expected before a.jpg.
        store.add("images", 1, "a.jpg", 100)
        store.add("images", 2, "b.jpg", 300)
        // This row has a different owner, so it is left out of the expected list even though its
        // 200 would place it between the other two.
        store.add("images", 3, "other.jpg", 200, owner = "other.app")
        open(2)
        assertEquals(listOf("b.jpg", "a.jpg"), adapter.screenshots.map { it.title })
        assertEquals("b.jpg", row(0).findViewById<TextView>(R.id.tv_screenshot_title).text.toString())
        // Values this small fall on the first day of 1970, so only the date prefix is fixed; the
        // text after the comma is not checked.
        assertTrue(row(0).findViewById<TextView>(R.id.tv_screenshot_date).text.startsWith("01.01.1970, "))
        assertEquals(View.GONE, placeholder.visibility)

        // The table is emptied directly, and the posted ScreenshotTakenEvent is what asks the tab
        // to reload; the placeholder is polled for because it may appear only after the post
        // returns.
        store.db.delete("images", null, null)
        EventBus.getDefault().post(ScreenshotTakenEvent())
        waitUntil { placeholder.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_screenshots_found), placeholder.text)
    }

    @Test
    fun tapStartsEditorAndRefreshReloads() {
        store.add("images", 1, "a.jpg", 100)
        open(1)
        // Tapping a row must start the editor with request code 132; its source is the row's
        // content URI, built from id 1.
        val started = tapStarts(132, EditImageActivity::class.java)
        assertEquals("content://media/external/images/media/1", started.getStringExtra("source_path"))
        val output = started.getStringExtra("output_path")!!
        // The output must be a .jpg directly inside the cache directory; the path is also the
        // assertion message, so a failure shows it.
        assertTrue(output, output.startsWith(activity.cacheDir.toString() + "/") && output.endsWith(".jpg"))
        // Row 1's picture is written through the provider; the editor stand-in runs on the started intent.
        val picture = byteArrayOf(1, 2, 3, 4)
        activity.contentResolver.openOutputStream(Uri.parse(started.getStringExtra("source_path")))!!.use { it.write(picture) }
        // The editor is built from the exact intent the tab started, so it reads the same
        // source_path and output_path.
        val editor = shadowOf(Robolectric.buildActivity(EditImageActivity::class.java, started).create().get())
        assertEquals(Activity.RESULT_OK, editor.resultCode)
        assertEquals(output, editor.resultIntent.getStringExtra("output_path"))
        // The bytes written to the source row must come back unchanged in the output file.
        assertArrayEquals(picture, java.io.File(output).readBytes())
        // This row is added before the result is delivered, so the reload caused by the result
        // must pick it up; 500 places it above a.jpg.
        store.add("images", 2, "edited.jpg", 500)
        shadowOf(activity).receiveResult(started, editor.resultCode, editor.resultIntent)
        waitUntil { adapter.screenshots.map { it.title } == listOf("edited.jpg", "a.jpg") }
    }

    @Test
    fun deleteAfterConfirmingRemovesRowsAndReloadsWhenEmpty() {
        store.add("images", 1, "a.jpg", 100)
        store.add("images", 2, "b.jpg", 200)
        store.add("images", 3, "c.jpg", 300)
        open(3)
        // A long click starts selection with that row; row 0 is the newest image, c.jpg with id 3.
        row(0).performLongClick()
        assertEquals(setOf(3), adapter.selectedIds)
        adapter.onActionItemClick(R.id.act_delete)
        // With one item selected the prompt names the file; with two it gives the count instead,
        // as the second round shows.
        confirmDelete("Delete \"c.jpg\"?")
        // Deleting must also clear the selection, not only remove the row.
        waitUntil { adapter.itemCount == 2 && adapter.selectedIds.isEmpty() }
        assertEquals(listOf("a.jpg", "b.jpg"), store.names("images"))

        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_select_all)
        assertEquals(setOf(1, 2), adapter.selectedIds)
        adapter.onActionItemClick(R.id.act_delete)
        confirmDelete("Delete 2 screenshots?")
        // Once every row is deleted, the tab falls back to the placeholder.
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
        // The helper gets "a", the title without .jpg, then the inputs " " and "a:b" paired with
        // the error each must raise, then "shot" as the accepted name; the extension is kept, so
        // the result is shot.jpg.
        val dialog = rename("a", listOf(" " to R.string.please_enter_name, "a:b" to R.string.invalid_name), "shot")
        waitUntil { !dialog.isShowing && adapter.screenshots.map { it.title } == listOf("shot.jpg", "b.jpg") }
        assertEquals(listOf("shot.jpg", "b.jpg"), store.names("images"))

        row(0).performLongClick()
        adapter.onActionItemClick(R.id.act_open_with)
        // Open with must send the selected row's content URI with type image/jpeg, and the read
        // grant must be its only flag.
        val view = openedWith("content://media/external/images/media/1", "image/jpeg")
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags)
        // The selection is still active after open with, so select all picks both rows; sharing
        // more than one item uses ACTION_SEND_MULTIPLE with two streams.
        adapter.onActionItemClick(R.id.act_select_all)
        adapter.onActionItemClick(R.id.act_share)
        val share = shared()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, streams(share))
    }
}
