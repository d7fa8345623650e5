/*
 * Value type for one screenshot entry; equality and hashing come from all five constructor fields.
 */
package app.model

public data class ScreenshotRecord(
    val id: Int,
    val title: String?,
    val path: String?,
    val modified: Int,
    val size: Int
) {
    override fun toString(): String =
        "Screenshot(id=$id, title=$title, path=$path, time=$modified, size=$size)"
}
