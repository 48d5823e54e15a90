/*
 * Offers a fixed file size limit and in-place JPEG recompression for image files.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object ThumbnailUtilities {
    /**
     * 5 MiB, i.e. 5,242,880 bytes.
     */
    private const val maxFileSize = 5L * 1024 * 1024

    fun getFileSize(file: File): Long {
        return file.length()
    }

    fun getMaxFileSize(): Long {
        return maxFileSize
    }

    /** Re-encodes the image in place as JPEG at the given quality. */
    fun compress(quality: Int, file: File) {
        val bitmap = BitmapFactory.decodeFile(file.path)
        // Overwrites the source file, so its previous encoding is lost.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
