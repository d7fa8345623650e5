/*
 * Backs the recorded-video list of a selectable RecyclerView by binding each VideoRecord to an
 * item_record row and answering the SelectableAdapter base's questions about ids, positions and
 * selectable counts from records. Selection lives in the base class's selectedIds. The action menu
 * reads it to show rename and open-with only for a single selection. The action handlers turn it
 * into a delete confirmation, a rename dialog, a view intent or a multi-file share. Drag selection
 * on the list is wired up when the adapter is built.
 */
package app.ui.gallery

import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import android.view.Menu
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import app.billing.purchase.ViewUtils
import app.billing.purchase.getDateFormat
import app.dialog.ConfirmDialog
import app.dialog.RecordRenameDialog
import app.model.VideoRecord
import app.ui.callbacks.RecordCallback
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller
import java.io.File

class RecordAdapter(
    activity: AppCompatActivity,
    var records: ArrayList<VideoRecord>,
    val refreshListener: RecordCallback,
    view: CustomRecyclerView,
    fastScroller: CustomScroller,
    itemClick: (Any) -> Unit
) : SelectableAdapter(activity, view, fastScroller, itemClick) {

    var selectedId = 0

    init {
        // The listener is given this adapter, so drag gestures on the list act on this adapter's
        // selection.
        view.setupDragListener(ItemDragListener(this))
    }

    override fun getMenuResId() = R.menu.act_records
    /**
     * Returns null for a position outside the list rather than throwing.
     */
    override fun getIdAt(position: Int) = records.getOrNull(position)?.id
    override fun isItemSelectable(position: Int) = true
    override fun getSelectableItemCount(): Int = records.size

    /**
     * Keeps list order, not selection order, and skips selected ids that are no longer in records.
     */
    fun getSelectedRecords(): ArrayList<VideoRecord> {
        return records.filterTo(ArrayList()) { selectedIds.contains(it.id) }
    }

    override fun onSelectionChanged() {}
    override fun onSelectionCleared() {}

    override fun updateMenu(menu: Menu) {
        menu.findItem(R.id.act_rename).isVisible = isSingleSelection
        menu.findItem(R.id.act_open_with).isVisible = isSingleSelection
    }

    override fun onActionItemClick(id: Int) {
        // Every branch reads selectedIds.first() or the selected records, so an empty selection
        // returns before any of them run.
        if (selectedIds.isEmpty()) return
        when (id) {
            R.id.act_delete -> {
                val videoCount = selectedIds.size
                val deletingVideos = getSelectedRecords().first()
                // With one selected video the text quotes its title; with three it uses the
                // delete_records plural for 3.
                val baseText = if (videoCount == 1) "\"${deletingVideos.title}\""
                else resources.getQuantityString(R.plurals.delete_records, videoCount, videoCount)
                val confirmationText = String.format(resources.getString(R.string.delete_confirmation), baseText)
                ConfirmDialog(activity, confirmationText, callback = DeleteSelectedRecordsAction(this))
            }
            R.id.act_select_all -> selectAll()
            R.id.act_rename -> {
                // Rename and open-with act on the first selected id; updateMenu shows them only
                // when a single item is selected.
                findRecordById(selectedIds.first())?.let {
                    RecordRenameDialog(activity, it, RecordRenamedListener(this))
                }
            }
            R.id.act_open_with -> {
                findRecordById(selectedIds.first())?.let {
                    // Fall back to the raw path when no content URI can be built
                    val uri = try {
                        // Under scoped storage the stored path is parsed as a URI unchanged;
                        // otherwise the file is exposed through the FileProvider authority formed
                        // from packageName plus ".provider".
                        if (ViewUtils.isScopedStorage()) Uri.parse(it.path) else
                            FileProvider.getUriForFile(activity, "${activity.packageName}.provider", File(it.path))
                    } catch (e: Exception) {
                        Uri.parse(it.path)
                    }
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.setDataAndType(uri, "video/mp4")
                    // Assigning flags replaces any flags already on the intent, leaving only the
                    // read grant.
                    if (ViewUtils.needsReadFlag()) intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    activity.startActivity(intent)
                }
            }
            R.id.act_share -> {
                // Each selected record adds one stream, so a multi-selection shares every video
                // through one chooser.
                ShareCompat.IntentBuilder.from(activity).apply {
                    getSelectedRecords().forEach {
                        addStream(ViewUtils.getShareUri(activity, it.path))
                    }
                    setType("video/mp4")
                    setChooserTitle("Share video…")
                    startChooser()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return createViewHolder(R.layout.item_record, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        holder.bindItem(record, true, true) { itemView, _ ->
            boundItemView()?.isSelected = isSelected(record.id)
            // Title and duration go through ViewUtils formatting; the duration is passed exactly
            // as stored on the record.
            itemView.findViewById<TextView>(R.id.tv_record_title).text = ViewUtils.formatTitle(record.title)
            itemView.findViewById<TextView>(R.id.tv_record_duration).text = ViewUtils.formatTime(record.duration)
            // modified is in seconds; the date shows as in the screenshots list.
            itemView.findViewById<TextView>(R.id.tv_record_date).text = DateFormat.format(getDateFormat(itemView.context) + ", " + ViewUtils.getTimeFormat(itemView.context), record.modified * 1000L).toString()
        }
        bindSelection(holder)
    }

    override fun getItemCount() = records.size

    /**
     * Returns -1 when no record has the id, as indexOfFirst does.
     */
    override fun findPositionById(id: Int) = records.indexOfFirst { it.id == id }

    /**
     * Returns null when the id is missing, which the rename and open-with branches skip through
     * ?.let.
     */
    fun findRecordById(id: Int) = records.firstOrNull { it.id == id }
}
