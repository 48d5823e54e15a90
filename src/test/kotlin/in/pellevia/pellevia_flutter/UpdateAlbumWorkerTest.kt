/*
 * Runs UpdateAlbumImagesWorker through WorkManager with an album code and checks the number it
 * leaves under update_album, then what ended up in the database and files. Each test begins with
 * freshDatabase, so album rows from an earlier test don't count.
 */
package `in`.pellevia.pellevia_flutter

import `in`.pellevia.pellevia_flutter.worker.UpdateAlbumImagesWorker
import androidx.work.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** UpdateAlbumImagesWorker enqueued as the Dart side does, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class UpdateAlbumWorkerTest {
    /**
     * page_status 1 and id are the input the worker reads; a missing update_album key reads as 0,
     * which no case here expects.
     */
    private fun update(albumCode: String): Int {
        val input = Data.Builder().putInt("page_status", 1).putString("id", albumCode).build()
        return TestSupport.runWork(UpdateAlbumImagesWorker::class.java, input).outputData.getInt("update_album", 0)
    }

    @Test
    fun savesAlbum() {
        val db = TestSupport.freshDatabase()
        TestSupport.setFreeSpace(1 shl 20)
        val server = TestSupport.startServer()
        try {
            assertEquals(1, update("sample"))
        } finally {
            server.stop()
        }
        assertEquals(4, db.countAlbumFiles("sample"))
        assertEquals(1, db.getMusicCursor("sample").use { it.count })
        val saved = File(TestSupport.context().applicationInfo.dataDir, "app_flutter/album_data.json")
        assertTrue(saved.readText().contains("\"sample_o4\""))
    }

    @Test
    fun failures() {
        val db = TestSupport.freshDatabase()
        // Runs before startServer, so the worker reaches no server.
        assertEquals(3, update("sample"))
        val server = TestSupport.startServer()
        try {
            TestSupport.setFreeSpace(1 shl 20)
            assertEquals(2, update("unknown"))
            TestSupport.setFreeSpace(0)
            // With zero free blocks even a known album gives 4, and nothing of it is stored, as
            // the count below checks.
            assertEquals(4, update("sample"))
        } finally {
            server.stop()
        }
        assertEquals(0, db.countAlbumFiles("sample"))
    }
}
