package app.recorder.common.core

import com.codemybrainsout.ratingdialog.RatingDialog

/**
 * Rating callback handed to the rating dialog. The dialog itself opens the store page above the
 * threshold and its feedback form below it, so nothing more is done here.
 */
object RatingDialogListener : RatingDialog.Builder.RatingDialogListener {

    override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
    }
}
