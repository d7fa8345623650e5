package app.recorder.common.core

import android.view.View
import com.qualedex.record.zoom.MainActivity

/**
 * The permission-denied snackbar's "allow" action: asks for the permission again.
 */
class SnackbarActionListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.checkAndRequestPermissions(activity)
    }
}
