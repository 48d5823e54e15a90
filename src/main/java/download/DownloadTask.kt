package download

class DownloadTask(
    private val imageName: String,
    private val type: Int,
    private val callback: DownloadCallback,
    private val helper: DownloadHelper
) {
}
