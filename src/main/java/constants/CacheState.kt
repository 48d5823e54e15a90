/*
 * Holds one process-wide flag in memory; it starts false and is lost when the process ends.
 */
package constants

/** Whether the image cache has been left to be flushed (set when the viewer pauses). */
object CacheState {
    private var cache = false

    fun setCache(value: Boolean) {
        cache = value
    }

    fun isCache(): Boolean {
        return cache
    }
}
