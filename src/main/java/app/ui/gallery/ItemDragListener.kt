package app.ui.gallery

/** Selects every row between the long-pressed one and the one the finger was dragged to. */
class ItemDragListener(private val adapter: SelectableAdapter) {
    fun onItemsDragged(from: Int, to: Int) = adapter.selectRange(from, to)
}
