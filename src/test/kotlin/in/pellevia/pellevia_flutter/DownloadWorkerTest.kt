/*
 * Runs the two workers against the local server and checks what they store. It covers saving the
 * album, downloading and encrypting its images, and the worker's answers with storage off or the
 * server gone. It also checks how EncryptAndDecryptFiles splits a spread and replaces a missing
 * file with placeholders.
 */
package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.work.Data
import database.DbHelper
import database.ImageTypes
import helpers.CacheManager
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.worker.GetUnDownloadedImageUrlworker
import `in`.pellevia.pellevia_flutter.worker.UpdateAlbumImagesWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Each test gets a fresh database and the same free-space setting; only the tests that save the
 * album start the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadWorkerTest {
    private val context = TestSupport.context()
    private lateinit var db: DbHelper
    /**
     * Null until saveSampleAlbum starts it, hence the safe call in tearDown.
     */
    private var server: ApiServer? = null

    @Before
    fun setUp() {
        db = TestSupport.freshDatabase()
        TestSupport.setFreeSpace(1 shl 20)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun served(name: String): Bitmap {
        // The plain image from the stubs folder, for comparison with what the worker stored.
        val bytes = File("stubs/albums/sample/$name").readBytes()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun saveSampleAlbum() {
        server = TestSupport.startServer()
        val saved = TestSupport.runWork(UpdateAlbumImagesWorker::class.java, Data.Builder().putAll(mapOf("page_status" to 1, "id" to "sample")).build())
        assertEquals(1, saved.outputData.getInt("update_album", 0))
    }

    private fun downloadImages(storage: Boolean = true): Int {
        val input = Data.Builder().putAll(mapOf("page_status" to 2, "id" to "sample", "storage" to storage)).build()
        return TestSupport.runWork(GetUnDownloadedImageUrlworker::class.java, input).outputData.getInt("update_image", 0)
    }

    @Test
    fun downloadsEveryImageOfTheAlbumThenHasNothingLeft() {
        saveSampleAlbum()
        EncryptAndDecryptFiles.setKey("") // the images worker runs before showCurlAlbum hands the key
        assertEquals(1, downloadImages())
        assertEquals(0, db.queryUndownloadedFileNames("sample").count)
        EncryptAndDecryptFiles.setKey(TestSupport.sampleKey)
        for (name in listOf("cover", "page2", "page3", "page4")) {
            val served = served("$name.png")
            // Decrypting with the sample key reads each stored file back; its width and top-right
            // pixel must match the plain image.
            val stored = EncryptAndDecryptFiles.decryptBitmap(CacheManager.getImageFile(context, "sample_$name.png"), context)
            assertEquals(served.width, stored.width)
            assertEquals(served.getPixel(served.width - 1, 0), stored.getPixel(stored.width - 1, 0))
        }
        // A second run, with no images left, answers 5.
        assertEquals(5, downloadImages())
    }

    @Test
    fun reportsStorageDisabledAndServerDown() {
        // With no album saved yet and storage false, the answer is 4.
        assertEquals(4, downloadImages(storage = false))
        saveSampleAlbum()
        server!!.stop()
        // With the server stopped after saving, the answer is 3, and all four images stay
        // undownloaded.
        assertEquals(3, downloadImages())
        assertEquals(4, db.queryUndownloadedFileNames("sample").count)
    }

    @Test
    fun decryptsASpreadIntoItsHalvesAndAMissingFileIntoPlaceholders() {
        EncryptAndDecryptFiles.setKey(TestSupport.sampleKey)
        val plain = File("stubs/albums/sample/cover.png")
        // The cover, encrypted with the sample key by ApiServer.encrypt, is written to the cache
        // folder.
        val file = File(context.cacheDir, "cover.png").apply { writeBytes(ApiServer.encrypt(plain.readBytes(), TestSupport.sampleKey)) }
        val spread = served("cover.png")
        // The two edges differ, so the halves can be told apart.
        assertNotEquals(spread.getPixel(0, 0), spread.getPixel(spread.width - 1, 0))

        val (left, right) = EncryptAndDecryptFiles.decryptBitmaps(file, context, ImageTypes.spreadImageType)
        // Each half is width / 2: a 1200-pixel spread gives two 600-pixel halves.
        assertEquals(spread.width / 2, left.width)
        assertEquals(spread.width / 2, right.width)
        assertEquals(spread.getPixel(0, 0), left.getPixel(0, 0))
        assertEquals(spread.getPixel(spread.width - 1, 0), right.getPixel(right.width - 1, 0))

        // A file that does not exist still yields two bitmaps: white placeholders of 320 by 426.
        val missing = EncryptAndDecryptFiles.decryptBitmaps(File(context.cacheDir, "none.png"), context, ImageTypes.spreadImageType)
        assertEquals(2, missing.size)
        assertTrue(missing.all { it.width == 320 && it.height == 426 && it.getPixel(0, 0) == Color.WHITE })
    }
}
