/*
 * Declares how a finished image download is handed to its listener.
 */
package download

import android.graphics.Bitmap

interface DownloadCallback {
    /** An image is on the device: its file name (name and extension) and the decrypted bitmap. */
    fun onImageDownloaded(fileName: String, bmp: Bitmap)
}
