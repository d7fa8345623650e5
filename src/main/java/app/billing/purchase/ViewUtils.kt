/*
 * Gathers helpers used across the app: view visibility, toasts and delayed service stops posted to
 * the main thread, dp and time formatting, theme colors, Android version checks, permission
 * lookups by small codes, and MIME, URI and file access for both file paths and content URIs.
 * Several build on each other: hasPermission resolves its code through getPermissionName,
 * isPermissionNotRequired is isScopedStorage, getBannerHeight is dpToPx, and showErrorToast is
 * showToast with a long duration. The single-thread executor is the only state, and every caller
 * of runInBackground shares it.
 */
package app.billing.purchase

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.qualedex.record.zoom.R
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object ViewUtils {

    // One background thread, so tasks run in the order they were handed in.
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The task runs off the main thread, so callers that touch views must post back, as the delete
     * action does with runOnUiThread.
     */
    fun runInBackground(task: () -> Unit) {
        executor.execute { task() }
    }

    fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * GONE frees the view's layout space, while setInvisible below keeps it.
     */
    fun hideView(view: View) {
        view.visibility = View.GONE
    }

    fun setInvisible(view: View) {
        view.visibility = View.INVISIBLE
    }

    // Shows the view and asks for a new layout pass.
    fun refreshView(view: View) {
        view.visibility = View.VISIBLE
        view.requestLayout()
    }

    // Toasts are posted to the main thread, so background tasks may call this.
    fun showToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
        // The toast appears on a later turn of the main loop, so this returns before the toast is
        // shown.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, duration).show() }
    }

    fun showErrorToast(context: Context, text: String) = showToast(context, text, Toast.LENGTH_LONG)

    fun stopDelayed(service: Service, delayMs: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ service.stopSelf() }, delayMs)
    }

    /**
     * Uses the system display density and truncates, so 50 dp at density 2.625 is 131.25 and gives
     * 131 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    // The ad size is given in dp.
    fun getBannerHeight(heightDp: Int): Int = dpToPx(heightDp)

    // 65 gives "01:05", 3725 gives "1:02:05".
    fun formatTime(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        // Hours are not padded and are shown only when nonzero. Locale.US keeps the digits ASCII
        // whatever the device language is.
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    fun formatTitle(title: String?): CharSequence = title ?: ""

    // Base name for a new recording, screenshot or edited image.
    fun generateFileName(): String = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    /**
     * Follows the device's 12/24-hour setting. The 12-hour pattern adds the AM/PM marker.
     */
    fun getTimeFormat(context: Context): String = if (DateFormat.is24HourFormat(context)) "HH:mm" else "hh:mm a"

    fun getAccentColor(context: Context): Int = ContextCompat.getColor(context, R.color.colorAccent)

    fun getIconColor(context: Context): Int = Color.GRAY

    fun getBackgroundColor(context: Context): Int = Color.WHITE

    fun getThemeTextColor(context: Context): Int {
        // The typed array must be recycled after it is read. Black is the fallback when the theme
        // lacks the attribute.
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        val color = attributes.getColor(0, Color.BLACK)
        attributes.recycle()
        return color
    }

    fun tintDrawable(drawable: Drawable, color: Int) {
        // mutate() keeps the filter from reaching other drawables that share this one's state.
        // SRC_IN keeps the drawable's shape and replaces its color.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    // MediaStore with the primary volume and owner columns is used from Android 10.
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // The storage permission is needed only before scoped storage.
    fun isPermissionNotRequired(): Boolean = isScopedStorage()

    fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun needsReadFlag(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    // Code 1 is storage, code 2 the microphone.
    fun getPermissionName(code: Int): String =
        if (code == 2) Manifest.permission.RECORD_AUDIO else Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * Any code other than 2 checks the storage permission.
     */
    fun hasPermission(context: Context, code: Int): Boolean =
        ContextCompat.checkSelfPermission(context, getPermissionName(code)) == PackageManager.PERMISSION_GRANTED

    fun getDisplayName(path: String): String = path.substringAfterLast('/')

    fun getMimeType(path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: when (ext) {
            "mp4" -> "video/mp4"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "*/*"
        }
    }

    fun getFileUri(file: File, context: Context): Uri = Uri.fromFile(file)

    // Content URIs are shared as they are, files through the app's FileProvider.
    fun getShareUri(context: Context, path: String?): Uri =
        if (path == null || path.startsWith("content:")) Uri.parse(path ?: "")
        else FileProvider.getUriForFile(context, "${context.packageName}.provider", File(path))

    fun deleteFile(activity: Activity, uri: Uri) {
        // Only file URIs are deleted on disk. Every other scheme goes to the content resolver.
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).delete()
        else activity.contentResolver.delete(uri, null, null)
    }

    fun openInputStream(context: Context, path: String): InputStream? = try {
        // Any exception, such as a missing file, gives null. The caller owns any stream returned
        // and must close it.
        if (path.startsWith("content:")) context.contentResolver.openInputStream(Uri.parse(path))
        else FileInputStream(path)
    } catch (e: Exception) {
        null
    }

    // A path on a removable volume (not the primary external storage).
    fun isSdCardFile(context: Context, path: String): Boolean =
        context.getExternalFilesDirs(null).drop(1).filterNotNull().any {
            // The first external files dir is on the primary volume, hence drop(1), and null
            // entries are unavailable volumes. Cutting at "/Android/" turns a dir like
            // /storage/XXXX-XXXX/Android/data/... into the volume root that the path is compared
            // with.
            path.startsWith(it.absolutePath.substringBefore("/Android/"))
        }

    fun getDocumentFile(context: Context, path: String): DocumentFile? =
        File(path).takeIf { it.exists() }?.let { DocumentFile.fromFile(it) }
}
