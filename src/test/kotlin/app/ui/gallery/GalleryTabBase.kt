package app.ui.gallery

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.ui.listeners.AdContainerLayout
import com.qualedex.record.zoom.MainActivity
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import testing.FakeMediaStore
import testing.waitUntil

/** What the recordings and screenshots tab tests share: the fake MediaStore, the page at [index] and its list. */
abstract class GalleryTabBase<P : AdContainerLayout>(private val index: Int, private val listId: Int) {
    protected lateinit var store: FakeMediaStore
    protected lateinit var activity: MainActivity
    protected lateinit var page: P
    protected val list get() = page.findViewById<CustomRecyclerView>(listId)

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
    @Suppress("UNCHECKED_CAST")
    protected fun open(rows: Int) {
        ShadowSettings.setCanDrawOverlays(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = index
        page = (pager.adapter as MainPagerAdapter).fragments[index] as P
        waitUntil { list.adapter != null && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null) }
        shadowOf(activity.application).clearStartedServices()
    }

    protected fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    // A tap on the first row started [type] for result [requestCode]: its intent.
    protected fun tapStarts(requestCode: Int, type: Class<*>): Intent {
        row(0).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(type.name, started.intent.component!!.className)
        return started.intent
    }

    // The open rename dialog shows [from], refuses each of [refused] with its toast and stays open, then is sent [to].
    protected fun rename(from: String, refused: List<Pair<String, Int>>, to: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.et_rename_record_title)!!
        assertEquals(from, name.text.toString())
        for ((text, message) in refused) {
            name.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(message) }
            assertTrue(dialog.isShowing)
        }
        name.setText(to)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    // The delete confirmation asks [message] and is confirmed.
    protected fun confirmDelete(message: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(message, shadowOf(dialog).message)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    }

    // "Open with" started a view of [uri] as [type].
    protected fun openedWith(uri: String, type: String): Intent {
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data.toString())
        assertEquals(type, view.type)
        return view
    }

    // The share chooser's intent, with its streams.
    protected fun shared(): Intent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    protected fun streams(share: Intent) = share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size
}
