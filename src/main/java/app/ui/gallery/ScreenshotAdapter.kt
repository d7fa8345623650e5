/*
 * Backs the screenshot list the same way as the video list: ScreenshotRecord rows are bound to
 * item_screenshot with a Glide thumbnail, ids and positions come from screenshots, and selection
 * stays in the base class's selectedIds. Deletion differs. After confirmation, files are removed
 * on a background thread, through MediaStore under scoped storage and through ViewUtils file
 * deletion otherwise. The list, adapter notifications and refreshListener are then updated back on
 * the UI thread. If the deleted items include the screenshot whose id is in selectedId, the
 * listener is handed a neighbouring one.
 */
package app.ui.gallery

import android.content.Intent
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.Menu
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.ViewUtils
import app.billing.purchase.getDateFormat
import app.dialog.ConfirmDialog
import app.dialog.RenameScreenshotDialog
import app.model.ScreenshotRecord
import app.ui.callbacks.ListCallback
import com.bumptech.glide.Glide
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller
import java.io.File
import java.util.Calendar
import java.util.Locale

class ScreenshotAdapter(
    activity: AppCompatActivity,
    var screenshots: ArrayList<ScreenshotRecord>,
    val refreshListener: ListCallback,
    view: CustomRecyclerView,
    fastScroller: CustomScroller,
    itemClick: (Any) -> Unit
) : SelectableAdapter(activity, view, fastScroller, itemClick) {

    /**
     * Id of the current screenshot. This class never assigns it, so it stays 0 until set
     * elsewhere, and deletion uses it to choose the next screenshot.
     */
    var selectedId = 0

    init {
        view.setupDragListener(ItemDragListener(this))
    }

    override fun getMenuResId() = R.menu.act_records
    /**
     * Null for positions outside the list.
     */
    override fun getIdAt(position: Int) = screenshots.getOrNull(position)?.id
    override fun isItemSelectable(position: Int) = true
    override fun getSelectableItemCount() = screenshots.size

    /**
     * Keeps list order and skips selected ids that are absent from screenshots.
     */
    fun getSelectedScreenshots(): ArrayList<ScreenshotRecord> {
        return screenshots.filterTo(ArrayList()) { selectedIds.contains(it.id) }
    }

    override fun onSelectionChanged() {}
    override fun onSelectionCleared() {}

    override fun updateMenu(menu: Menu) {
        menu.findItem(R.id.act_rename).isVisible = isSingleSelection
        menu.findItem(R.id.act_open_with).isVisible = isSingleSelection
    }

    override fun onActionItemClick(id: Int) {
        // An empty selection returns early, because every branch reads selectedIds.first() or the
        // selected list.
        if (selectedIds.isEmpty()) return
        when (id) {
            R.id.act_delete -> {
                val selectedCount = selectedIds.size
                val firstSelected = getSelectedScreenshots().first()
                // One screenshot is quoted by title; four, for example, use the delete_screenshots
                // plural for 4.
                val baseText = if (selectedCount == 1) "\"${firstSelected.title}\""
                else resources.getQuantityString(R.plurals.delete_screenshots, selectedCount, selectedCount)
                val confirmationText = String.format(resources.getString(R.string.delete_confirmation), baseText)
                ConfirmDialog(activity, confirmationText, callback = {
                    ViewUtils.runInBackground {
                        // The selection is checked again here, since this runs on the background
                        // thread after the dialog rather than when it opened.
                        if (selectedIds.isNotEmpty()) {
                            // The index is taken before removal so a replacement can sit where the
                            // current screenshot was; it is -1 when selectedId is not in the list.
                            val index = screenshots.indexOfFirst { it.id == selectedId }
                            val toRemove = screenshots.filterTo(ArrayList()) { selectedIds.contains(it.id) }
                            // The selection is captured here, before the UI-thread removal, and
                            // later passed to notifyRemoved.
                            val removedSelection = snapshotSelection()
                            // Under scoped storage each image is deleted from the primary external
                            // MediaStore volume by _ID, so screenshot.id must be the MediaStore
                            // row id; otherwise the file at its path is deleted through a file
                            // URI.
                            if (ViewUtils.isScopedStorage()) {
                                toRemove.forEach { screenshot ->
                                    val externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                                    activity.contentResolver.delete(externalUri, "${MediaStore.Images.ImageColumns._ID} = ?", arrayOf(screenshot.id.toString()))
                                }
                            } else {
                                toRemove.forEach { screenshot ->
                                    ViewUtils.deleteFile(activity, ViewUtils.getFileUri(File(screenshot.path), activity))
                                }
                            }
                            activity.runOnUiThread {
                                // Removed on the UI thread, which the adapter reads the list on.
                                screenshots.removeAll(toRemove)
                                // An emptied list triggers a full refresh instead of per-item
                                // removal notices.
                                if (screenshots.isEmpty()) {
                                    refreshListener.onRefresh()
                                    refreshItems()
                                } else {
                                    notifyRemoved(removedSelection)
                                    // The listener is told to show another screenshot only when
                                    // the current one was among those deleted.
                                    if (toRemove.map { it.id }.contains(selectedId)) {
                                        // Move to the screenshot now at the removed position, or the last one
                                        val newScreenshotIndex = minOf(index, screenshots.size - 1)
                                        // For example, with five screenshots and the current one
                                        // at index 4, deleting it leaves size 4, so minOf(4, 3)
                                        // picks index 3. The index is never negative here, because
                                        // selectedId was in the list.
                                        refreshListener.onScreenshotClicked(screenshots[newScreenshotIndex])
                                    }
                                }
                            }
                        }
                    }
                })
            }
            R.id.act_select_all -> selectAll()
            R.id.act_rename -> {
                findScreenshotById(selectedIds.first())?.let {
                    // After a rename the adapter refreshes first, then the listener.
                    RenameScreenshotDialog(activity, it) {
                        refreshItems()
                        refreshListener.onRefresh()
                    }
                }
            }
            R.id.act_open_with -> {
                findScreenshotById(selectedIds.first())?.let {
                    // Unlike the video list, open-with always builds the image URI with
                    // ViewUtils.getShareUri, with no scoped-storage branch.
                    val uri = ViewUtils.getShareUri(activity, it.path)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.setDataAndType(uri, "image/jpeg")
                    // Setting flags replaces any existing flags with just the read grant.
                    if (ViewUtils.needsReadFlag()) intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    activity.startActivity(intent)
                }
            }
            R.id.act_share -> {
                // Each selected screenshot adds one stream, so several images share through one
                // chooser.
                ShareCompat.IntentBuilder.from(activity).apply {
                    getSelectedScreenshots().forEach {
                        addStream(ViewUtils.getShareUri(activity, it.path))
                    }
                    setType("image/jpeg")
                    setChooserTitle("Share image…")
                    startChooser()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return createViewHolder(R.layout.item_screenshot, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val screenshot = screenshots[position]
        holder.bindItem(screenshot, true, true) { itemView, _ ->
            itemView.findViewById<FrameLayout>(ViewIds.screenshot_frame)?.isSelected = selectedIds.contains(screenshot.id)
            // Title and date both start with the base class's textColor.
            listOf(
                itemView.findViewById<TextView>(ViewIds.tv_screenshot_title),
                itemView.findViewById<TextView>(ViewIds.tv_screenshot_date)
            ).forEach { textView ->
                textView.setTextColor(textColor)
            }
            // A screenshot with id 0 gets the theme text colour on its title, overriding
            // textColor; its date keeps textColor.
            if (screenshot.id == 0)
                itemView.findViewById<TextView>(ViewIds.tv_screenshot_title).setTextColor(ViewUtils.getThemeTextColor(itemView.context))
            itemView.findViewById<TextView>(ViewIds.tv_screenshot_title).text = ViewUtils.formatTitle(screenshot.title)
            val tvDate = itemView.findViewById<TextView>(ViewIds.tv_screenshot_date)
            val cal = Calendar.getInstance(Locale.ENGLISH)
            // Stored seconds become milliseconds, so 1,700,000,000 becomes 1,700,000,000,000. The
            // text joins the context's date format and time format with ", ".
            cal.timeInMillis = (screenshot.modified * 1000L)
            tvDate.text = DateFormat.format(getDateFormat(itemView.context) + ", " + ViewUtils.getTimeFormat(itemView.context), cal).toString()
            // Glide loads the thumbnail from the file path into the row's ImageView.
            Glide.with(itemView.context)
                .load(screenshot.path)
                .into(itemView.findViewById<ImageView>(ViewIds.iv_thumbnail))
        }
        bindSelection(holder)
    }

    override fun getItemCount() = screenshots.size

    /**
     * Returns -1 when no screenshot has the id.
     */
    override fun findPositionById(id: Int) = screenshots.indexOfFirst { it.id == id }

    /**
     * Returns null for a missing id, which the rename and open-with branches skip through ?.let.
     */
    fun findScreenshotById(id: Int) = screenshots.firstOrNull { it.id == id }
}
