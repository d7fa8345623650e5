package app.billing

import android.app.Activity
import android.widget.MediaController

/** The video player's play/pause, seek and progress controls. */
class MediaControls(activity: Activity) : MediaController(activity)
