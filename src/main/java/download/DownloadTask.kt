/*
 * Runs one download through DownloadHelper on the calling thread and posts the result to the main
 * thread.
 */
package download

import android.os.Handler
import android.os.Looper
import helpers.Logger

/** One image to download; the callback hears of it on the main thread once it is on the device. */
class DownloadTask(
    private val imageName: String,
    private val type: Int,
    private val callback: DownloadCallback,
    private val helper: DownloadHelper
) {
    fun run() {
        try {
            val (fileName, bitmap) = helper.download(imageName)
            Handler(Looper.getMainLooper()).post { callback.onImageDownloaded(fileName, bitmap) }
        } catch (e: Exception) {
            // A failure is only logged: the callback is not called, and nothing here retries the
            // image.
            Logger.d("DownloadTask", "$imageName ($type) failed: $e")
        }
    }
}
