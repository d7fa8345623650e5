package app.ui.listeners

import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.fragment.ScreenshotFragment
import com.qualedex.record.zoom.ui.view.CustomRecyclerView
import com.qualedex.record.zoom.ui.view.CustomScroller

/** Moves the screenshots' fast scroller to the list's offset whenever the list scrolls. */
class ScreenshotScrollUpdater(private val fragment: ScreenshotFragment) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val list = fragment.findViewById<CustomRecyclerView>(R.id.rv_screenshots_list)
        fragment.findViewById<CustomScroller>(R.id.screenshots_customscroller).setScrollToY(list.computeVerticalScrollOffset())
    }
}
