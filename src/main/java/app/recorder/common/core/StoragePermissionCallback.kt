package app.recorder.common.core

import com.qualedex.record.zoom.MainActivity

/**
 * Answer to the storage permission request (code 61): granted sets up the pager, denied shows the
 * permission-denied snackbar.
 */
class StoragePermissionCallback(private val activity: MainActivity) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            activity.setupViewPager()
        } else {
            MainActivity.showPermissionDeniedSnackbar(activity)
        }
    }
}
