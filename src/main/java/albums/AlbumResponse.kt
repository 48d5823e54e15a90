package albums

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject
import database.DbHelper

/** Album data from the API: the album's rows by table (table -> array of row objects). */
class AlbumResponse(val data: JsonObject?) {
    /** Stores the rows of the known tables into db, each replacing the row with the same key. */
    fun process(db: DbHelper = DbHelper.getInstance()!!) {
        val database = db.getWritableDatabase()
        for (table in tables) {
            val rows = data?.getAsJsonArray(table) ?: continue
            for (row in rows) {
                val values = ContentValues()
                for ((column, value) in row.asJsonObject.entrySet()) {
                    when {
                        value.isJsonNull -> values.putNull(column)
                        value.asJsonPrimitive.isNumber ->
                            value.asString.toLongOrNull()?.let { values.put(column, it) } ?: values.put(column, value.asDouble)
                        value.asJsonPrimitive.isBoolean -> values.put(column, value.asBoolean)
                        else -> values.put(column, value.asString)
                    }
                }
                database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    companion object {
        private val tables = listOf("events", "albums", "orders", "jvt_files", "jvt_file_connectors", "album_musics")
    }
}
