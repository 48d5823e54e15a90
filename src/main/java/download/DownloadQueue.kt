/*
 * Runs download tasks one after another on a single shared worker thread, so no two downloads
 * overlap.
 */
package download

import java.util.concurrent.Executors

/** The single download queue: its tasks run one at a time, in order, on one background thread. */
class DownloadQueue private constructor() {
    /**
     * Nothing here shuts this thread down; it lives as long as the process.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun addTask(task: DownloadTask) {
        executor.execute { task.run() }
    }

    companion object {
        private val instance = DownloadQueue()

        fun getInstance(): DownloadQueue? {
            return instance
        }
    }
}
