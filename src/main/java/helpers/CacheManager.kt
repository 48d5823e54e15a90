/*
 * Gives the three folders the album uses, each created on demand: downloaded files in external app
 * storage, downloads in progress under the cache, and the Flutter documents folder.
 */
package helpers

import android.content.Context
import `in`.pellevia.pellevia_flutter.R
import java.io.File

/** Where the album's files live on the device. */
object CacheManager {
    /** A downloaded file: `<external files>/<main_folder_name>/<name>`. */
    fun getImageFile(context: Context, name: String): File {
        val folder = File(context.getExternalFilesDir(null), context.getString(R.string.main_folder_name))
        // mkdirs runs on every call so callers can write at once; it does nothing when the folder
        // already exists.
        folder.mkdirs()
        return File(folder, name)
    }

    /** Where a download is written until it is complete. */
    fun getDownloadFile(context: Context, name: String): File {
        val folder = File(context.cacheDir, "downloads")
        folder.mkdirs()
        return File(folder, name)
    }

    /** The Flutter side's documents folder, where the album data is kept. */
    fun getAlbumDataFile(context: Context): File {
        val folder = File(context.applicationInfo.dataDir, "app_flutter")
        folder.mkdirs()
        return folder
    }
}
