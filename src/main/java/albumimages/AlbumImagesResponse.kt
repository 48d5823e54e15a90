/*
 * Holds a nullable JSON array and hands it back unchanged through items().
 */
package albumimages

import com.google.gson.JsonArray

/** An albums/image request read back: the files it asks for. */
class AlbumImagesResponse(private val items: JsonArray?) {
    fun items(): JsonArray? {
        return items
    }
}
