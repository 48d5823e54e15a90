package imaging

import java.io.File

object ThumbnailUtilities {
    fun getFileSize(file: File): Long { TODO() }
    fun getMaxFileSize(): Long { TODO() }
    fun compress(quality: Int, file: File) { TODO() }
}
