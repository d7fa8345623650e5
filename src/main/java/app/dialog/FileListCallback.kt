/*
 * Takes a loaded folder listing and applies it to the picker dialog on the UI thread. A listing
 * with no directories leads to dialog.refresh() instead, unless the dialog is loading, in select
 * mode or paused. Otherwise the items are sorted by the folder's sort flags and a new
 * FileListAdapter replaces the old one. Scroll state is kept per folder in dialog.scrollPositions,
 * keyed by the path without trailing slashes. The state of lastPath is saved before the swap and
 * the state of currentPath is restored after it, then lastPath moves to currentPath.
 */
package app.dialog

import androidx.recyclerview.widget.LinearLayoutManager
import com.qualedex.record.zoom.R.id as ViewIds
import app.billing.purchase.formatDate
import app.billing.purchase.formatSize
import app.billing.purchase.getFolderSorting
import app.billing.purchase.onGlobalLayout
import app.model.FileItem
import app.ui.gallery.FileListAdapter
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller
import com.qualedex.record.zoom.ui.view.RiceGrains

internal class FileListCallback(private val loader: FolderLoader) : (List<FileItem>) -> Unit {
    override fun invoke(result: List<FileItem>) {
        val dialog = loader.dialog
        dialog.activity.runOnUiThread {
            // The cast needs the loader to hand over an ArrayList, because the sort works in place
            // on it.
            val items = result as ArrayList<FileItem>
            val folderChanged = items.any(FileItem::isDirectory)
            if (!folderChanged && !dialog.isLoading && !dialog.selectMode && !dialog.isPaused) {
                dialog.refresh()
            } else {
                // sortFlags is shared static state. It is set before sorting and read again for
                // the scroller's bubble text, so the list order and the bubble follow the same
                // folder's setting.
                FileItem.sortFlags = getFolderSorting(dialog.activity, dialog.currentPath)
                if (items.size > 1) {
                    sort(items)
                }

                val view = dialog.dialogView
                val rv = view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker)
                // A tapped directory becomes the selection and is opened. A tapped file reacts
                // only in select mode, where it is selected and the list is refreshed.
                val adapter = FileListAdapter(dialog.activity, items, rv) {
                    val item = it as FileItem
                    if (item.isDirectory) {
                        dialog.select(item.path)
                        dialog.openCurrentFolder()
                    } else if (dialog.selectMode) {
                        dialog.select(item.path)
                        dialog.refresh()
                    }
                }

                val layoutManager = view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker).layoutManager as LinearLayoutManager
                val key = dialog.lastPath.trimEnd('/')
                // This must run before the adapter swap so that it records the previous folder's
                // position, not the new one's.
                val previousState = layoutManager.onSaveInstanceState()!!
                dialog.scrollPositions[key] = previousState
                view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker).adapter = adapter
                view.findViewById<RiceGrains>(ViewIds.ricegrains_filepicker).setRiceGrain(dialog.currentPath)
                view.findViewById<CustomScroller>(ViewIds.customscroller_filepicker).setAllowBubbleDisplay(true)
                view.findViewById<CustomScroller>(ViewIds.customscroller_filepicker).bindRecyclerView(
                    view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker)
                ) { position ->
                    val scroller = view.findViewById<CustomScroller>(ViewIds.customscroller_filepicker)
                    val item = items.getOrNull(position)
                    // The bubble text follows the current sort order
                    val bubbleText = if (item != null) {
                        val context = view.context
                        val sorting = FileItem.sortFlags
                        // The branches are checked in order. Flags 3 match the test for 2 and show
                        // the date, while flags 1 reach the third test and show the size.
                        when {
                            (sorting and 2) != 0 -> item.modified.formatDate(context)
                            (sorting and 4) != 0 -> item.getExtension().toLowerCase()
                            (sorting and 3) != 0 -> item.size.formatSize()
                            else -> item.name
                        } ?: ""
                    } else {
                        ""
                    }
                    scroller.updateBubbleText(bubbleText)
                }

                // Only a LinearLayoutManager.SavedState is restored. A folder with no stored state
                // keeps whatever position the layout manager already has.
                val savedState = dialog.scrollPositions[dialog.currentPath.trimEnd('/')]
                if (savedState is LinearLayoutManager.SavedState) {
                    layoutManager.onRestoreInstanceState(savedState)
                }

                // After layout, the scroller's thumb is moved to the list's actual scroll offset,
                // which the restore may have changed.
                view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker).onGlobalLayout {
                    view.findViewById<CustomScroller>(ViewIds.customscroller_filepicker).setScrollToY(
                        view.findViewById<CustomRecyclerView>(ViewIds.rv_filepicker).computeVerticalScrollOffset()
                    )
                }
                // Clearing isLoading lets later results without directories take the refresh
                // branch again.
                dialog.isLoading = false
                dialog.lastPath = dialog.currentPath
            }
        }
    }

    /**
     * Sorts the list in place by FileItem's natural ordering.
     */
    private fun sort(items: ArrayList<FileItem>) {
        items.sort()
    }

}
