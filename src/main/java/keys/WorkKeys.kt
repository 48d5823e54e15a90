/*
 * Fixed strings shared by the workers' input data and the request JSON.
 */
package keys

/** Keys of the workers' input data and of the request parameters they send. */
object WorkKeys {
    fun pageStatusKey(): String = "page_status"

    fun albumCodeInputKey(): String = "id"

    fun albumCodeMapKey(): String = "album_code"
}
