package app.ui.callbacks

import com.google.android.material.tabs.TabLayout

/**
 * Either callback may be null; a reselection is ignored, an unselected tab calls onReselected, a selected tab
 * calls onSelected.
 */
class TabSelectListener(onSelected: ((tab: TabLayout.Tab) -> Unit)?, onReselected: ((tab: TabLayout.Tab) -> Unit)?) : TabLayout.OnTabSelectedListener {

    private val onSelected: ((tab: TabLayout.Tab) -> Unit)? = onSelected

    private val onReselected: ((tab: TabLayout.Tab) -> Unit)? = onReselected

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        onReselected?.invoke(tab)
    }

    public override fun onTabSelected(tab: TabLayout.Tab) {
        onSelected?.invoke(tab)
    }
}
