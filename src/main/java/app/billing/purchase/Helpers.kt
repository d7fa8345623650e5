package app.billing.purchase

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.qualedex.record.zoom.R
import java.io.File

// The app's own settings live in the default shared preferences, where the settings screen writes.
fun getPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

// IS_PRO_2 is written by PurchaseCheckCallback from the owned purchases.
fun isPro(context: Context): Boolean = getPrefs(context).getBoolean("IS_PRO_2", false)

// OVERLAY_WARNING (default true) keeps the overlay warning showing on start.
fun setOverlayWarningShown(context: Context, shown: Boolean) =
    getPrefs(context).edit().putBoolean("OVERLAY_WARNING", shown).apply()

fun setUseOverlay(context: Context, useOverlay: Boolean) =
    getPrefs(context).edit().putBoolean("USE_OVERLAY", useOverlay).apply()

// Recording settings, stored as strings by list preferences.
fun getResolution(context: Context): String? = getPrefs(context).getString("RESOLUTION", "720")

fun getBitRate(context: Context): String? = getPrefs(context).getString("BIT_RATE", "4000000")

fun getFrameRate(context: Context): String? = getPrefs(context).getString("FRAME_RATE", "30")

// "1" portrait, "2" landscape, anything else follows the screen.
fun getOrientation(context: Context): String? = getPrefs(context).getString("ORIENTATION", "0")

// Seconds counted down before recording starts; "0" starts at once.
fun getCountdown(context: Context): String? = getPrefs(context).getString("COUNTDOWN", "3")

fun isAudio(context: Context): Boolean = getPrefs(context).getBoolean("AUDIO", true)

fun isHideFloatRecording(context: Context): Boolean = getPrefs(context).getBoolean("HIDE_FLOAT_RECORDING", false)

// -1 means no position has been stored yet.
fun getFloatingIconX(context: Context): Int = getPrefs(context).getInt("FLOATING_ICON_X", -1)

fun getFloatingIconY(context: Context): Int = getPrefs(context).getInt("FLOATING_ICON_Y", -1)

fun setFloatingIconX(context: Context, x: Int) = getPrefs(context).edit().putInt("FLOATING_ICON_X", x).apply()

fun setFloatingIconY(context: Context, y: Int) = getPrefs(context).edit().putInt("FLOATING_ICON_Y", y).apply()

// Save folders: an app folder under the public Movies and Pictures folders, created if missing.
fun getSaveRecordingsFolder(context: Context): String =
    saveFolder(context, Environment.DIRECTORY_MOVIES)

fun Context.getSaveScreenshotFolder(): String = saveFolder(this, Environment.DIRECTORY_PICTURES)

private fun saveFolder(context: Context, type: String): String {
    val folder = File(Environment.getExternalStoragePublicDirectory(type), context.getString(R.string.app_name))
    if (!folder.exists()) folder.mkdirs()
    return folder.absolutePath
}

// The audio permission is asked before capture when sound is recorded and it is not yet granted.
fun Context.isPermissionCheckNeeded(): Boolean = isAudio(this) && !ViewUtils.hasPermission(this, 2)

@Suppress("DEPRECATION")
fun Context.shouldShowHeadphoneWarning(): Boolean =
    getPrefs(this).getBoolean("HEADPHONE_WARNING", true) &&
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isWiredHeadsetOn

// Before Android 6 the sound warnings are not shown.
fun skipSoundWarnings(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

// MediaRecorder.pause() exists from Android 7.
fun isPauseSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

fun supportsDisplayCutout(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

fun File.isVideoFile(): Boolean = isFile && extension.equals("mp4", true)

fun File.isScreenshotFile(): Boolean = isFile && extension.lowercase() in listOf("jpg", "jpeg", "png")

// Duration in seconds, or null when the file cannot be read.
fun String.getVideoDuration(): Int? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(this)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.div(1000)?.toInt()
    } catch (e: Exception) {
        null
    } finally {
        retriever.release()
    }
}

fun Cursor.getIntValue(column: String): Int = getInt(getColumnIndexOrThrow(column))

fun Cursor.getStringValue(column: String): String = getString(getColumnIndexOrThrow(column))

fun Long.toVideoContentUri(): Uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this)

fun getMediaStoreScreenshotUri(id: Long): Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

// A content URI string is parsed, a file path is turned into a file URI.
fun getVideoUri(path: String): Uri = if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(File(path))

fun getDateFormat(context: Context): String = "dd.MM.yyyy"

fun View.visible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun EditText.getTrimmedText(): String = text.toString().trim()

fun String.isValidName(): Boolean = none { it in "/\\:*?\"<>|" }

// "clip.mp4" gives "mp4"; no dot gives "".
fun String?.getExtension(): String = this?.substringAfterLast('.', "") ?: ""

fun String?.getParentPath(): String = this?.substringBeforeLast('/', "") ?: ""

// Renames a file in place and lets the media scanner see both paths.
fun Activity.renameFile(oldPath: String?, newPath: String): Boolean {
    val renamed = oldPath != null && File(oldPath).renameTo(File(newPath))
    if (renamed) MediaScannerConnection.scanFile(this, arrayOf(oldPath, newPath), null, null)
    return renamed
}

// Shows the dialog with the view and title, then runs callback (buttons exist only once shown).
fun Activity.showDialog(view: View, dialog: AlertDialog, titleId: Int, callback: () -> Unit) {
    dialog.setView(view)
    dialog.setTitle(titleId)
    dialog.show()
    callback()
}

fun AlertDialog.showSoftInput(editText: EditText) {
    editText.requestFocus()
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
}

// Answer of PermissionActivity (true: go on), set by FloatingService before it starts the activity.
object PermissionCallbackHolder {
    var callback: ((Boolean) -> Unit)? = null
}

// The granted screen-capture result (RECORDER_INTENT_DATA/RESULT extras), reused while it is stored.
object IntentHolder {
    var intent: Intent? = null
}
