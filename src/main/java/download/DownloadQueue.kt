package download

class DownloadQueue {
    fun addTask(task: DownloadTask) {
        TODO()
    }

    companion object {
        fun getInstance(): DownloadQueue? {
            TODO()
        }
    }
}
