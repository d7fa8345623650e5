package app.ui.callbacks

import androidx.viewpager.widget.ViewPager

/**
 * Hands the selected page's position to onSelected; scrolling and state changes are ignored.
 */
class PageChangeListener(private val onSelected: (position: Int) -> Unit) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        onSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
