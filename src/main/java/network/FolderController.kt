/*
 * Each request is serialised with Gson on the caller's thread, then written and read on a cached
 * thread pool shared by all controllers. The result reaches the listener through a main-looper
 * Handler, which drops it once cancelRequests has run.
 */
package network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import `in`.pellevia.pellevia_flutter.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Calls the album API: a JSON POST off the main thread, the answer back on the main thread. */
class FolderController(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Set by cancelRequests: answers still pending are then dropped. */
    @Volatile
    private var cancelled = false

    /** Posts params as JSON to `<api_base_url><endpoint>` and parses a 2xx answer into responseClass. */
    fun folderAlbumDownload(
        endpoint: String, params: Any, responseClass: Class<*>, listener: ResponseListener,
        requestCode: Int, flag: Boolean = false
    ) {
        // A malformed URL throws here, on the caller's thread, before any listener call.
        val url = URL(context.getString(R.string.api_base_url) + endpoint)
        val body = Gson().toJson(params)
        executor.execute {
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading the status sends the request and waits for the answer.
                val status = connection.responseCode
                if (status in 200..299) {
                    val answer: Any = connection.inputStream.reader().use { Gson().fromJson(it, responseClass) }
                    deliver { listener.onSuccess(requestCode, answer) }
                } else {
                    // When there is no error body, the listener gets an empty string.
                    val answer = connection.errorStream?.reader()?.use { it.readText() } ?: ""
                    deliver { listener.onFailure(requestCode, answer) }
                }
            } catch (e: IOException) {
                // Any IOException on the way, including a refused connection, becomes onError.
                deliver { listener.onError(requestCode) }
            }
        }
    }

    /** Answers that have not been delivered yet are dropped. */
    fun cancelRequests() {
        // Never reset, so every later answer of this controller is dropped too.
        cancelled = true
    }

    private fun deliver(callback: () -> Unit) {
        mainHandler.post {
            // Checked on the main thread at delivery, so an answer already posted before the
            // cancel is dropped as well.
            if (!cancelled) callback()
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
    }
}
