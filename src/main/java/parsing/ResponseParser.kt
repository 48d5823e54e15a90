/*
 * Both methods parse the whole answer with Gson; saving writes the database before the JSON file.
 */
package parsing

import albums.AlbumResponse
import com.google.gson.Gson
import database.DbHelper
import java.io.File

/** Reads album data answers (the JSON of an AlbumResponse). */
object ResponseParser {
    /** The bytes the answer's files take: the sum of its jvt_files rows' size, 0 when none. */
    fun getRequiredSize(json: String): Long {
        val files = Gson().fromJson(json, AlbumResponse::class.java).data?.getAsJsonArray("jvt_files") ?: return 0
        // Sizes 100 and 250 give 350; no data, or no jvt_files array, gives 0.
        return files.sumOf { it.asJsonObject["size"].asLong }
    }

    /** Saves the answer's rows into db and its JSON into dir/album_data.json. */
    fun saveResponse(json: String, db: DbHelper, dir: File) {
        Gson().fromJson(json, AlbumResponse::class.java).process(db)
        dir.mkdirs()
        // Overwrites any earlier copy.
        File(dir, "album_data.json").writeText(json)
    }
}
