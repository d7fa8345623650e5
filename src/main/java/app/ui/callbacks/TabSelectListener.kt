package app.ui.callbacks

import com.google.android.material.tabs.TabLayout

/**
 * Either callback may be null; a is ignored, b calls onReselected, c calls onSelected.
 */
class TabSelectListener(onSelected: ((tab: TabLayout.g) -> Unit)?, onReselected: ((tab: TabLayout.g) -> Unit)?) : TabLayout.d {

    private val onSelected: ((tab: TabLayout.g) -> Unit)? = onSelected

    private val onReselected: ((tab: TabLayout.g) -> Unit)? = onReselected

    override fun a(tab: TabLayout.g) {
    }

    override fun b(tab: TabLayout.g) {
        onReselected?.invoke(tab)
    }

    public override fun c(tab: TabLayout.g) {
        onSelected?.invoke(tab)
    }
}
