package app.recorder.common.core

import android.view.View
import android.view.ViewTreeObserver

/**
 * Runs once before the snackbar's first frame: removes itself and lets the frame draw.
 */
class SnackbarPreDrawListener(private val view: View) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
