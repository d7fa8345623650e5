/*
 * Passes the chosen path to the picker, then dismisses the picker's dialog.
 */
package app.dialog

internal class FolderSelectListener(
    private val picker: FilePickerDialog
) : (String) -> Unit {
    override fun invoke(path: String) {
        picker.onFolderSelected(path)
        picker.alertDialog.dismiss()
    }
}
