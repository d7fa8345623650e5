/*
 * Value type for one recording. equals and hashCode use all seven fields, while toString prints
 * them under a Record label.
 */
package app.model

public data class VideoRecord(
    val id: Int,
    val title: String?,
    val path: String?,
    val modified: Int,
    val duration: Int,
    val size: Int,
    val resolution: String
) {
    override fun toString(): String =
        "Record(id=$id, title=$title, path=$path, time=$modified, duration=$duration, size=$size, resolution=$resolution)"
}
