package requests

import android.content.Context
import com.google.gson.JsonObject
import database.DbHelper

object RequestBuilder {
    fun buildAlbumRequest(pageStatus: Int, albumCode: String, db: DbHelper, context: Context): JsonObject {
        TODO()
    }
}
