/*
 * Writes album data from the API into the local database, one known table at a time, in the order
 * listed in tables. process turns each JSON row into ContentValues and tries an update keyed on
 * the table's key columns. It inserts only when that update touches no row, so running it again
 * with the same data still leaves one row per key.
 */
package albums

import android.content.ContentValues
import com.google.gson.JsonObject
import database.DbHelper

/** Album data from the API: the album's rows by table (table -> array of row objects). */
class AlbumResponse(val data: JsonObject?) {
    /**
     * Stores the rows of the known tables into db: a row with the same key gets the answer's columns updated, the
     * device's own (jvt_files.downloaded, album_musics.download_status) kept; a new row is inserted.
     */
    fun process(db: DbHelper = DbHelper.getInstance()!!) {
        val database = db.getWritableDatabase()
        for ((table, key) in tables) {
            // A table absent from the answer is skipped, and a null data skips every table.
            val rows = data?.getAsJsonArray(table) ?: continue
            for (row in rows) {
                val values = ContentValues()
                for ((column, value) in row.asJsonObject.entrySet()) {
                    when {
                        value.isJsonNull -> values.putNull(column)
                        // A number whose text parses as a Long is stored as a Long, otherwise as a
                        // Double: "12" gives 12, "1.5" gives 1.5.
                        value.asJsonPrimitive.isNumber ->
                            value.asString.toLongOrNull()?.let { values.put(column, it) } ?: values.put(column, value.asDouble)
                        value.asJsonPrimitive.isBoolean -> values.put(column, value.asBoolean)
                        else -> values.put(column, value.asString)
                    }
                }
                // For album_musics this gives "album_code = ? AND music_id = ?", filled with the
                // row's own values for those columns.
                val where = key.joinToString(" AND ") { "$it = ?" }
                if (database.update(table, values, where, key.map { values.getAsString(it) }.toTypedArray()) == 0)
                    database.insert(table, null, values)
            }
        }
    }

    companion object {
        /** The known tables, each with its key columns. */
        private val tables = linkedMapOf(
            "events" to listOf("code"), "albums" to listOf("code"), "orders" to listOf("code"),
            "jvt_files" to listOf("code"), "jvt_file_connectors" to listOf("jvt_file_code", "able_type", "able_code"),
            "album_musics" to listOf("album_code", "music_id"),
        )
    }
}
