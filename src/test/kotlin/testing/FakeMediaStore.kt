/*
 * Serves the "media" authority in Robolectric tests, so code that writes to or reads MediaStore
 * works against an in-memory SQLite database and files in the cache folder. register builds and
 * creates the provider. add seeds rows that query, update and delete reach through where. insert
 * only appends its values to rows and never touches the database, so queries do not see inserted
 * rows. waitUntil lets tests wait on work finishing on other threads while they drive the main
 * looper.
 */
package testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video.VideoColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The MediaStore's authority for tests: queries, updates and deletes go to an in-memory database (tables "images"
 * and "video"); every delete is also noted in [deleted]; inserts are kept in [rows] and each file lives in the cache folder,
 * its descriptors noted in [opened].
 */
class FakeMediaStore : ContentProvider() {
    lateinit var db: SQLiteDatabase
    val rows = mutableListOf<ContentValues>()
    val deleted = mutableListOf<String>()
    val opened = mutableListOf<ParcelFileDescriptor>()

    override fun onCreate(): Boolean {
        // The in-memory database lasts only as long as the provider. Both tables share one schema.
        db = SQLiteDatabase.create(null)
        for (table in listOf("images", "video")) db.execSQL(
            "CREATE TABLE $table (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, date_added INTEGER, " +
                "_size INTEGER, duration INTEGER, resolution TEXT, owner_package_name TEXT)"
        )
        return true
    }

    // content://media/<volume>/<images|video>/media[/<id>]
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        // An id as the last segment marks an item URI, and that id is ANDed onto the caller's
        // selection as its last argument. For .../video/media/5 with "title = ?" and ["a"], the
        // result is "(title = ?) AND _id = ?" with ["a", "5"]. For .../video/media, both are left
        // as given.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return (if (selection == null) "_id = ?" else "($selection) AND _id = ?") to ((args ?: arrayOf()) + id.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        where(uri, selection, args).let { db.query(uri.pathSegments[1], projection, it.first, it.second, null, null, sortOrder) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // The call is noted before deleting, so even a delete that matches no rows appears in
        // deleted.
        deleted += "$uri $selection ${args?.toList()}"
        return where(uri, selection, args).let { db.delete(uri.pathSegments[1], it.first, it.second) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { db.update(uri.pathSegments[1], values, it.first, it.second) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The returned id is the list size, so the first insert yields .../1 and the second .../2.
        // Null values fail on the !!.
        rows += values!!
        return Uri.withAppendedPath(uri, rows.size.toString())
    }

    /**
     * Slashes in the path become underscores, so /external_primary/video/media/1 opens
     * _external_primary_video_media_1 in the cache folder. The file is opened for creation and
     * read-write whatever mode is asked. Each descriptor is kept so a test can check that it was
     * closed.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, uri.path!!.replace('/', '_')),
        ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).also { opened += it }

    override fun getType(uri: Uri): String? = null

    /**
     * Every seeded row gets size 10 and duration 65000 in either table. The owner defaults to the
     * app's package.
     */
    fun add(table: String, id: Int, name: String, date: Int, owner: String = "com.qualedex.record.zoom") {
        db.insert(table, null, ContentValues().apply {
            put(MediaColumns._ID, id); put(MediaColumns.DISPLAY_NAME, name); put(MediaColumns.DATE_ADDED, date)
            put(MediaColumns.SIZE, 10); put(VideoColumns.DURATION, 65000); put(MediaColumns.OWNER_PACKAGE_NAME, owner)
        })
    }

    /**
     * Display names in _id order; the cursor is closed by use.
     */
    fun names(table: String): List<String> =
        db.query(table, arrayOf(MediaColumns.DISPLAY_NAME), null, null, null, null, "_id").use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    companion object {
        fun register(): FakeMediaStore = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
    }
}

/** Runs the main looper (moving its clock stepMs a round) until cond holds, while background work finishes. */
fun waitUntil(stepMs: Long = 20, cond: () -> Boolean) {
    // Runs at most 300 rounds. Each round moves the looper clock by stepMs, checks cond, then
    // sleeps 10 ms of real time so other threads can progress. The looper is idled once even when
    // cond already holds.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (cond()) return
        Thread.sleep(10)
    }
    // Reached only when cond never held in any round.
    throw AssertionError("condition not met")
}
