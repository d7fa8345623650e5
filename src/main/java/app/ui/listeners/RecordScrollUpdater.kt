package app.ui.listeners

import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.fragment.RecordFragment
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller

/** Moves the recordings' fast scroller to the list's offset whenever the list scrolls. */
class RecordScrollUpdater(private val fragment: RecordFragment) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val list = fragment.findViewById<CustomRecyclerView>(R.id.rv_recordings_list)
        fragment.findViewById<CustomScroller>(R.id.records_customscroller).setScrollToY(list.computeVerticalScrollOffset())
    }
}
