/*
 * Completes a rename by refreshing the new path's modified time unless it is kept, removing the
 * old path from MediaStore and reporting true on the UI thread.
 */
package app.billing.purchase

class FinishRenameTask(
    val owner: RenameFileTask
) : () -> Unit {


    override fun invoke() {

        if (owner.activity.isKeepLastModified.not()) {
            owner.activity.setLastModified(owner.newPath, System.currentTimeMillis())
        }

        owner.activity.removeFromMediaStore(owner.oldPath)
        owner.activity.runOnUiThread(NotifyRenameRunnable(this))

    }

}
