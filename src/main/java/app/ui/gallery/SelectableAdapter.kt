/*
 * Keeps the selection as a set of item ids and maps them to and from rows through getIdAt and
 * findPositionById; subclasses supply these along with the menu and selection hooks. The first
 * selected row starts a support action mode, each later change updates its title and menu, and an
 * empty selection finishes it. However the mode ends, it goes through onDestroyActionMode, which
 * clears the ids, redraws all rows and calls onSelectionCleared. Rows are wired in
 * ViewHolder.bindItem and marked by bindSelection.
 */
package app.ui.gallery

import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseToggle
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller

/**
 * Base of the recordings and screenshots lists: a tap hands the row's item to itemClick, a long
 * press starts the selection with its action mode (getMenuResId), and a drag after it extends the
 * selection. Rows are selected by their ids (getIdAt).
 */
abstract class SelectableAdapter(
    val activity: AppCompatActivity,
    val recyclerView: CustomRecyclerView,
    fastScroller: CustomScroller,
    val itemClick: (Any) -> Unit
) : RecyclerView.Adapter<SelectableAdapter.ViewHolder>() {

    val resources = activity.resources!!
    /**
     * Ids rather than positions, so a selection keeps pointing at the same items when rows move.
     * The set ignores duplicates and keeps insertion order.
     */
    val selectedIds = LinkedHashSet<Int>()
    val scroller: CustomScroller? = fastScroller
    val textColor = activity.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run {
        getColor(0, Color.BLACK).also { recycle() }
    }
    private var actionMode: ActionMode? = null
    /**
     * Non-null only while bindItem's callback runs.
     */
    private var boundView: View? = null

    /** Rename and open with act on one item, so they are offered while exactly one is selected. */
    val isSingleSelection get() = selectedIds.size == 1

    private val actionModeCallback = object : BaseToggle() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            enabled = true
            mode.menuInflater.inflate(getMenuResId(), menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            updateMenu(menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            onActionItemClick(item.itemId)
            return true
        }

        // Reached however the mode ends: the selection becoming empty, notifyRemoved,
        // refreshItems, or the user closing it.
        override fun onDestroyActionMode(mode: ActionMode) {
            enabled = false
            actionMode = null
            selectedIds.clear()
            notifyDataSetChanged()
            onSelectionCleared()
        }
    }

    abstract fun getMenuResId(): Int
    abstract fun getIdAt(position: Int): Int?
    abstract fun isItemSelectable(position: Int): Boolean
    abstract fun getSelectableItemCount(): Int
    abstract fun onSelectionChanged()
    abstract fun onSelectionCleared()
    abstract fun updateMenu(menu: Menu)
    abstract fun onActionItemClick(id: Int)
    abstract fun findPositionById(id: Int): Int

    fun isSelected(id: Int) = selectedIds.contains(id)

    /** The row being bound, for the bind callbacks to mark as selected. */
    fun boundItemView() = boundView

    fun createViewHolder(layoutRes: Int, parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    fun bindSelection(holder: ViewHolder) {
        // A row without an id is shown as unselected.
        holder.itemView.isSelected = getIdAt(holder.layoutPosition)?.let { isSelected(it) } == true
    }

    fun selectAll() {
        // Rows past getSelectableItemCount, unselectable rows and rows without an id are skipped.
        // Ids already selected stay in the set only once.
        for (position in 0 until getSelectableItemCount()) {
            if (isItemSelectable(position)) getIdAt(position)?.let { selectedIds.add(it) }
        }
        notifyDataSetChanged()
        onSelectionUpdated()
    }

    internal fun selectRange(from: Int, to: Int) {
        // Inclusive in either direction, so from 5 to 2 selects rows 2 to 5. Each row goes through
        // setItemSelected, so each one updates the title.
        for (position in minOf(from, to)..maxOf(from, to)) setItemSelected(position, true)
    }

    /** Positions of the selected rows, last first, for notifyRemoved once they are gone. */
    fun snapshotSelection() = selectedIds.map { findPositionById(it) }.filter { it >= 0 }.sortedDescending()

    fun notifyRemoved(positions: List<Int>) {
        // Positions must come last first, as snapshotSelection gives them, so each removal leaves
        // the remaining positions valid. Finishing the mode then clears the ids.
        positions.forEach { notifyItemRemoved(it) }
        actionMode?.finish()
    }

    fun refreshItems() {
        actionMode?.finish()
        notifyDataSetChanged()
    }

    fun onRecordsChanged() {
        scroller?.onContentChanged()
    }

    fun updateScroller() = onRecordsChanged()

    private fun setItemSelected(position: Int, select: Boolean) {
        // Unselectable rows and rows without an id are ignored.
        if (!isItemSelectable(position)) return
        val id = getIdAt(position) ?: return
        if (select) selectedIds.add(id) else selectedIds.remove(id)
        notifyItemChanged(position)
        onSelectionUpdated()
    }

    private fun onSelectionUpdated() {
        if (selectedIds.isEmpty()) {
            // Finishing clears the ids through onDestroyActionMode.
            actionMode?.finish()
            return
        }
        if (actionMode == null) actionMode = activity.startSupportActionMode(actionModeCallback)
        // With 3 of 10 selectable rows chosen, the title reads "3 / 10". invalidate() reruns
        // onPrepareActionMode, so updateMenu sees the new count.
        actionMode?.title = "${selectedIds.size} / ${getSelectableItemCount()}"
        actionMode?.invalidate()
        onSelectionChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindItem(item: Any, allowSingleClick: Boolean, allowLongClick: Boolean, callback: (itemView: View, adapterPosition: Int) -> Unit): View {
            boundView = itemView
            callback(itemView, layoutPosition)
            boundView = null
            // The tap reads adapterPosition when it happens, not at bind time, so it still points
            // at the right row after rows shift.
            if (allowSingleClick) itemView.setOnClickListener {
                // While selecting, a tap toggles the row instead of opening it.
                if (actionMode == null) itemClick(item) else getIdAt(adapterPosition)?.let { setItemSelected(adapterPosition, !isSelected(it)) }
            }
            if (allowLongClick) itemView.setOnLongClickListener {
                // Selects the row, which starts the action mode if needed, then passes the
                // position to recyclerView.setDragSelectActive. Returning true consumes the long
                // press.
                setItemSelected(adapterPosition, true)
                recyclerView.setDragSelectActive(adapterPosition)
                true
            }
            return itemView
        }
    }
}
