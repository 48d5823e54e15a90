/*
 * Keeps decoded bitmaps under string keys in two layers: an LruCache holding a fixed number of
 * entries, and one PNG file per key in the cache directory. Adding writes to both at once, and
 * reading falls back from memory to disk. Removing or clearing drops both layers, while close
 * empties only memory, so the files outlast it.
 */
package cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

/** Decoded images by key: the last few in memory, every one as a PNG under `<cacheDir>/<dirName>`. */
class ImageCache(private val params: ImageCacheParams) {
    class ImageCacheParams(val context: Context, val dirName: String) {
        /** Entries kept in memory. */
        var memoryEntries = 20
            private set

        fun setCacheSize(size: Int) {
            memoryEntries = size
        }
    }

    /**
     * The size is read once, here, so setCacheSize only affects caches built afterwards; with
     * sizeOf not overridden, each bitmap counts as one entry.
     */
    private val memoryCache = LruCache<String, Bitmap>(params.memoryEntries)
    private val diskDir = File(params.context.cacheDir, params.dirName)

    fun addBitmapToCache(key: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        memoryCache.put(key, bitmap)
        diskDir.mkdirs()
        // The key is used as the file name, so keys must be valid file names; PNG ignores the
        // quality value.
        File(diskDir, key).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun removeBitmapFromCache(key: String) {
        memoryCache.remove(key)
        File(diskDir, key).delete()
    }

    /** Memory first, then the disk copy; a miss throws IllegalStateException. */
    fun getBitmapFromDiskCache(key: String): Bitmap {
        return memoryCache.get(key)
            ?: BitmapFactory.decodeFile(File(diskDir, key).path)
            ?: throw IllegalStateException("not cached: $key")
    }

    fun initDiskCache() {
        diskDir.mkdirs()
    }

    /** Nothing to write: every bitmap goes to disk when it is added. */
    fun flush() {
    }

    fun close() {
        memoryCache.evictAll()
    }

    fun clearCache() {
        memoryCache.evictAll()
        diskDir.deleteRecursively()
    }
}
