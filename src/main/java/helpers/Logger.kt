/*
 * Gathers small shared helpers: debug logging, short and long toasts, building and stripping image
 * names, and checking free space where the album files are stored. The image-count check converts
 * a count into bytes and defers to the byte check.
 */
package helpers

import android.content.Context
import android.os.StatFs
import android.util.Log
import android.widget.Toast
import java.io.File

/** Logging, user messages, image names and the free-space checks. */
object Logger {
    /** Space set aside for each image when only a count of images is known. */
    private const val bytesPerImage = 2L * 1024 * 1024

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /** The name an album's image is known by across albums, e.g. "album1_page". */
    fun getFullImageName(albumCode: String, imageName: String): String {
        return albumCode + "_" + imageName
    }

    /** The image name without its extension. */
    fun getImageName(fileName: String): String {
        // Only the last extension is dropped: "a.b.jpg" gives "a.b".
        return File(fileName).nameWithoutExtension
    }

    fun hasSpaceForImages(context: Context, count: Int): Boolean {
        // The count is multiplied as a Long: 10 images need 20,971,520 bytes free.
        return hasSpaceForSize(context, count * bytesPerImage)
    }

    /** True when the storage the album files go to has at least the given number of bytes free. */
    fun hasSpaceForSize(context: Context, bytes: Number): Boolean {
        // Falls back to internal files storage when external storage is unavailable.
        val storage = context.getExternalFilesDir(null) ?: context.filesDir
        return StatFs(storage.path).availableBytes >= bytes.toLong()
    }
}
