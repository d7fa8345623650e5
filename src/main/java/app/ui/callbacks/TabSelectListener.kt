package app.ui.callbacks

import com.google.android.material.tabs.TabLayout

/**
 * Either callback may be null; a reselection is ignored, an unselected tab calls onUnselected, a selected tab
 * calls onSelected.
 */
class TabSelectListener(private val onSelected: ((tab: TabLayout.Tab) -> Unit)?, private val onUnselected: ((tab: TabLayout.Tab) -> Unit)?) : TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        onUnselected?.invoke(tab)
    }

    public override fun onTabSelected(tab: TabLayout.Tab) {
        onSelected?.invoke(tab)
    }
}
