package parsing

import database.DbHelper
import java.io.File

object ResponseParser {
    fun getRequiredSize(json: String): Long {
        TODO()
    }

    fun saveResponse(json: String, db: DbHelper, dir: File) {
        TODO()
    }
}
