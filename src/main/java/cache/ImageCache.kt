package cache

import android.content.Context
import android.graphics.Bitmap

class ImageCache(private val params: ImageCacheParams) {
    class ImageCacheParams(val context: Context, val dirName: String) {
        fun setCacheSize(size: Int) {
            TODO()
        }
    }

    fun addBitmapToCache(key: String, bitmap: Bitmap?) { TODO() }
    fun removeBitmapFromCache(key: String) { TODO() }
    fun getBitmapFromDiskCache(key: String): Bitmap { TODO() }
    fun initDiskCache() { TODO() }
    fun flush() { TODO() }
    fun close() { TODO() }
    fun clearCache() { TODO() }
}
