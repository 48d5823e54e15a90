package network

import android.content.Context

class FolderController(private val context: Context) {
    fun folderAlbumDownload(
        endpoint: String, params: Any, responseClass: Class<*>, listener: ResponseListener,
        requestCode: Int, flag: Boolean = false
    ) {
        TODO()
    }

    fun cancelRequests() {
        TODO()
    }
}
