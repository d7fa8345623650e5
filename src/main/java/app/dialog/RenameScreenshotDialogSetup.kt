package app.dialog

import android.view.View
import androidx.appcompat.app.AlertDialog

/** What the rename button's handler (FileRenameClickListener) works on. */
class RenameScreenshotDialogSetup(val dialogView: View, val dialog: AlertDialog, val renameDialog: RenameScreenshotDialog)
