package albums

import com.google.gson.JsonObject

class AlbumResponse(val data: JsonObject?) {
    fun process() {
        TODO()
    }
}
