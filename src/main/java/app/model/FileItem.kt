/*
 * Describes one file or directory by path, name, size, child count and modification time, and
 * orders items for sorting. compareTo always puts directories ahead of files, even when reversed.
 * Otherwise it compares by a key chosen from the shared companion sortFlags.
 */
package app.model

import java.util.Locale

public open class FileItem(path: String, name: String, directory: Boolean, childCount: Int, size: Long, modified: Long) :
    Comparable<FileItem> {

    /**
     * For files, this is the text after the last dot, so "clip.mp4" gives "mp4", and it is empty
     * with no dot. For directories, it is the name.
     */
    public val extension: String
        get() = if (isDirectory) name else path.substringAfterLast('.', "")

    public val path: String = path
    public val name: String = name
    public var isDirectory: Boolean = directory
    public var childCount: Int = childCount
    public var size: Long = size
    public var modified: Long = modified

    public override fun compareTo(other: FileItem): Int {
        return if (isDirectory && !other.isDirectory) -1 else if (!isDirectory && other.isDirectory) 1 else sortFlags.let {
            // Bit 1 sorts by name, otherwise bit 2 sorts by size, otherwise by extension; 0x401
            // sorts names Z to A.
            if (it and 1 != 0) name.lowercase(Locale.getDefault())
                .compareTo(other.name.lowercase(Locale.getDefault())) else if (it and 3 != 0) (if (size == other.size) 0 else if (size > other.size) 1 else -1) else if (it and 2 == 0) extension.lowercase(Locale.getDefault())
                .compareTo(other.extension.lowercase(Locale.getDefault())) else if (modified == other.modified) 0 else if (modified > other.modified) 1 else -1
        }.times(if (sortFlags and 0x400 != 0) -1 else 1)
    }

    public override fun toString(): String {
        return "FileItemDir(name=$name, path=$path, size=$size, isDirectory=$isDirectory, children=$childCount, modified=$modified)"
    }

    public companion object {

        /**
         * Read on every compareTo, so it applies to all items at once. For example, 0x402 sorts
         * files by size, largest first.
         */
        public var sortFlags: Int = 0
    }
}
