/*
 * Sends one event with the given parameters through FolderController, using request code 0 and a
 * listener that ignores success, error and failure alike.
 */
package helpers

import android.content.Context
import com.google.gson.JsonObject
import network.FolderController
import network.ResponseListener

/** Reports an event (e.g. a file's download state) to the API's "events" endpoint; the answer is not used. */
class EventSender(private val context: Context, private val params: Map<String, String>) {
    fun send() {
        FolderController(context).folderAlbumDownload("events", params, JsonObject::class.java, object : ResponseListener {
            override fun onSuccess(requestCode: Int, response: Any) {}

            override fun onError(requestCode: Int) {}

            override fun onFailure(requestCode: Int, response: Any) {}
        }, 0)
    }
}
