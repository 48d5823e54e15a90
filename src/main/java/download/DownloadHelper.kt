package download

import android.content.Context

class DownloadHelper(private val context: Context) {
}
