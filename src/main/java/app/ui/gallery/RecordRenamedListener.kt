package app.ui.gallery

/** After a rename, the list's selection ends and the recordings are loaded again. */
class RecordRenamedListener(private val adapter: RecordAdapter) : () -> Unit {
    override fun invoke() {
        adapter.refreshItems()
        adapter.refreshListener.onDismissed()
    }
}
