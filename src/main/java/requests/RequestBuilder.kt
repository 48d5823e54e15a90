/*
 * Turns each undownloaded file row of the album into one JSON item, then wraps the items with the
 * album code and the page status under the WorkKeys names.
 */
package requests

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import database.DbHelper
import keys.WorkKeys

/** Builds the albums/image request. */
object RequestBuilder {
    /** The album code, the page status and "items": code, name, size and mode of each undownloaded file. */
    fun buildAlbumRequest(pageStatus: Int, albumCode: String, db: DbHelper, context: Context): JsonObject {
        val items = JsonArray()
        val cursor = db.queryUndownloadedFilesWithMode(albumCode)
        // The cursor starts before the first row, so the loop visits every row; no rows gives an
        // empty items array.
        while (cursor.moveToNext()) {
            val item = JsonObject()
            // A missing column throws IllegalArgumentException.
            item.addProperty("code", cursor.getInt(cursor.getColumnIndexOrThrow("code")))
            item.addProperty("name", cursor.getString(cursor.getColumnIndexOrThrow("name")))
            item.addProperty("size", cursor.getLong(cursor.getColumnIndexOrThrow("size")))
            item.addProperty("mode", cursor.getInt(cursor.getColumnIndexOrThrow("mode")))
            items.add(item)
        }
        cursor.close()
        val request = JsonObject()
        // The result looks like {"album_code":"sample","page_status":2,"items":[...]}.
        request.addProperty(WorkKeys.albumCodeMapKey(), albumCode)
        request.addProperty(WorkKeys.pageStatusKey(), pageStatus)
        request.add("items", items)
        return request
    }
}
