/*
 * Tests four small activities on their own: the image viewer, the delete confirmer, the photo-edit
 * launcher and the buffer activity. Each one gets a path extra through launch, and its outgoing
 * intents and result are read from its shadow. The viewer links to the others. It starts
 * PhotoEditActivity and DeleteActivity, and it closes only when the delete reports RESULT_OK.
 */
package com.qualedex.record.zoom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.github.chrisbanes.photoview.PhotoView
import com.qualedex.record.zoom.events.StopRequestZoomEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes a real 8x8 PNG so the viewer has something it can decode; every call overwrites the
     * same shot.png in filesDir.
     */
    private fun picture(): File = File(context.filesDir, "shot.png").also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /**
     * The type is reified so one helper can launch any activity; setup takes the activity through
     * create, start and resume before it is returned.
     */
    private inline fun <reified T : Activity> launch(path: String): T =
        Robolectric.buildActivity(T::class.java, Intent(context, T::class.java).putExtra("path", path)).setup().get()

    @Test
    fun viewerShowsImageTogglesBarsStartsScreensAndClosesOnResult() {
        val file = picture()
        val viewer = launch<ImageViewerActivity>(file.path)
        val image = viewer.findViewById<PhotoView>(R.id.image_view)
        // The image loads asynchronously, so the loop idles the main looper and sleeps 20 ms up to
        // 250 times, about five seconds in all, until a drawable is set.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (image.drawable != null) break
            Thread.sleep(20)
        }
        assertNotNull(image.drawable)

        val decor = viewer.window.decorView
        // The first tap sets the fullscreen flag at once, but the action bar is hidden only after
        // the looper runs; the second tap undoes both the same way.
        image.performClick()
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.ll_action).visibility)
        image.performClick()
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.ll_action).visibility)

        val shadow = shadowOf(viewer)
        viewer.findViewById<View>(R.id.bt_share).performClick()
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share stream is a content URI under the app's provider authority, with filesDir
        // mapped to files/.
        assertEquals("content://com.qualedex.record.zoom.provider/files/shot.png",
            share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())

        viewer.findViewById<View>(R.id.bt_edit).performClick()
        val edit = shadow.nextStartedActivity
        assertEquals(PhotoEditActivity::class.java.name, edit.component!!.className)
        assertEquals(file.path, edit.getStringExtra("path"))

        viewer.findViewById<View>(R.id.bt_delete).performClick()
        // Delete is started for a result so the viewer can react to the answer, as checked below.
        val delete = shadow.nextStartedActivityForResult
        assertEquals(DeleteActivity::class.java.name, delete.intent.component!!.className)
        assertEquals(file.path, delete.intent.getStringExtra("path"))

        // a cancelled delete keeps the viewer open; a done one closes it with RESULT_OK
        shadow.receiveResult(delete.intent, Activity.RESULT_CANCELED, null)
        assertFalse(viewer.isFinishing)
        shadow.receiveResult(delete.intent, Activity.RESULT_OK, null)
        assertTrue(viewer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
    }

    @Test
    fun deleteActivityDeletesOnlyAfterConfirming() {
        val file = picture()
        val declined = launch<DeleteActivity>(file.path)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling lets the dialog click's handling run; declining keeps the file and finishes with
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(file.exists() && declined.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).resultCode)

        val confirmed = launch<DeleteActivity>(file.path)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertTrue(confirmed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(confirmed).resultCode)
    }

    @Test
    fun photoEditStartsTheEditorAndHandsBackItsResult() {
        val edit = launch<PhotoEditActivity>("/pictures/a.jpg")
        val started = shadowOf(edit).nextStartedActivityForResult
        // 132 is the request code this result is matched against; the output path must be a fresh
        // .jpg in the cache directory.
        assertEquals(132, started.requestCode)
        assertEquals("/pictures/a.jpg", started.intent.getStringExtra("source_path"))
        assertTrue(started.intent.getStringExtra("output_path")!!.matches(Regex(context.cacheDir.path + "/.+\\.jpg")))
        val data = Intent().putExtra("output_path", "x")
        // The output named in data does not exist, yet RESULT_OK is still handed back and the
        // activity finishes.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
    }

    /**
     * Counts StopRequestZoomEvent deliveries; it receives them only while it is registered on the
     * default bus.
     */
    class Receiver {
        var events = 0

        @Subscribe
        fun onStop(event: StopRequestZoomEvent) {
            events++
        }
    }

    @Test
    fun bufferActivityPostsStopRequestAndFinishes() {
        val receiver = Receiver()
        EventBus.getDefault().register(receiver)
        try {
            // create alone is enough, because the stop request is posted and finish is called
            // during onCreate.
            val buffer = Robolectric.buildActivity(BufferActivity::class.java).create().get()
            assertEquals(1, receiver.events)
            assertTrue(buffer.isFinishing)
        } finally {
            EventBus.getDefault().unregister(receiver)
        }
    }
}
