/*
 * Tests the popup shown after a recording or a screenshot. The is_video extra decides three
 * things: whether the play icon shows, the title, and whether a tap plays the video or opens the
 * image editor. Share, delete, close and tapping outside are checked on popups built by launch.
 * Delete runs against FakeMediaStore, which records each delete call, so the test can check the
 * exact URI, selection and arguments.
 */
package com.qualedex.record.zoom

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testing.FakeMediaStore

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both paths are MediaStore content URIs; their last segment is the row id that delete must
     * pass as its selection argument.
     */
    private val video = "content://media/external_primary/video/media/12"
    private val shot = "content://media/external_primary/images/media/7"

    private fun launch(path: String, isVideo: Boolean): NotificationActivity {
        val intent = Intent(context, NotificationActivity::class.java).putExtra("path", path).putExtra("is_video", isVideo)
        return Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
    }

    @Test
    fun videoPopupShowsPlayIconBannerAndPlaysOnTap() {
        val popup = launch(video, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.iv_play).visibility)
        // One child in ad_view shows that a banner was added for the video popup.
        assertEquals(1, popup.findViewById<ViewGroup>(R.id.ad_view).childCount)
        popup.findViewById<View>(R.id.iv_video).performClick()
        val started = shadowOf(popup).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(video, started.getStringExtra("path"))
    }

    @Test
    fun screenshotPopupSaysSoAndOpensTheEditor() {
        val popup = launch(shot, false)
        assertEquals(context.getString(R.string.screenshot_saved), popup.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(View.GONE, popup.findViewById<View>(R.id.iv_play).visibility)
        popup.findViewById<View>(R.id.iv_video).performClick()
        // A screenshot opens in the editor for a result with code 132, reading from the content
        // URI and writing a .jpg in the cache directory.
        val started = shadowOf(popup).nextStartedActivityForResult
        assertEquals(EditImageActivity::class.java.name, started.intent.component!!.className)
        assertEquals(132, started.requestCode)
        assertEquals(shot, started.intent.getStringExtra("source_path"))
        assertTrue(started.intent.getStringExtra("output_path")!!.matches(Regex(popup.cacheDir.path + "/.+\\.jpg")))
    }

    @Test
    fun shareStartsChooserWithTheStream() {
        val popup = launch(video, true)
        popup.findViewById<View>(R.id.iv_share).performClick()
        val chooser = shadowOf(popup).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse(video), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun deleteAsksAndDeletesTheMediaStoreRowOnConfirm() {
        // Registered before launch so the popup's delete reaches the fake store.
        val store = FakeMediaStore.register()
        val popup = launch(shot, false)
        popup.findViewById<View>(R.id.iv_delete).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Nothing is deleted and the popup stays open until the positive button is pressed.
        assertTrue(dialog.isShowing && store.deleted.isEmpty() && !popup.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The delete must target the primary volume's images table with selection _id = ? and the
        // argument 7, taken from the shot URI.
        assertEquals(listOf("$images _id = ? [7]"), store.deleted)
        assertTrue(popup.isFinishing)
    }

    @Test
    fun closeAndTapOutsideFinish() {
        // Each id gets a fresh popup, because the first click already finishes the activity.
        for (id in listOf(R.id.iv_close, R.id.rl_notification)) {
            val popup = launch(video, true)
            assertFalse(popup.isFinishing)
            popup.findViewById<View>(id).performClick()
            assertTrue(popup.isFinishing)
        }
    }
}
