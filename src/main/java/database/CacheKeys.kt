/*
 * Holds cache keys chosen by name rather than taken from file names.
 */
package database

/** Image cache keys that are not file names. */
object CacheKeys {
    const val studioCoverKey = "studio_cover"
}
