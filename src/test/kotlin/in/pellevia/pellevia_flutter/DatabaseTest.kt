/*
 * Each test starts with a fresh database and the server's album saved through ResponseParser, then
 * reads it back through DbHelper queries. The second test also forces sizes and download flags
 * with raw SQL, then saves again to check that existing rows keep their flags.
 */
package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.database.Cursor
import database.DbHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.ResponseParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The sample album saved as the workers save it, read back through the viewer's and MainActivity's calls. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var server: ApiServer
    private lateinit var db: DbHelper
    /**
     * saveResponse writes album_data.json into this folder.
     */
    private val dir = File(TestSupport.context().applicationInfo.dataDir, "app_flutter")

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        db = TestSupport.freshDatabase()
        // The server must be up before albumJson fetches from it.
        ResponseParser.saveResponse(albumJson(), db, dir)
    }

    @After
    fun tearDown() = server.stop()

    private fun albumJson(): String {
        val connection = URL(server.baseUrl + "albums/update").openConnection() as HttpURLConnection
        connection.doOutput = true
        // Setting doOutput makes HttpURLConnection send a POST; page_status goes as the string
        // "1".
        connection.outputStream.use { it.write("""{"page_status":"1","album_code":"sample"}""".toByteArray()) }
        return connection.inputStream.reader().use { it.readText() }
    }

    /**
     * Reads every row of one column and then closes the cursor, so each assertion below runs a
     * fresh query.
     */
    private fun Cursor.column(name: String): List<String> =
        use { generateSequence { if (moveToNext()) getString(getColumnIndexOrThrow(name)) else null }.toList() }

    @Test
    fun savedAlbumReadsBack() {
        val pages = listOf("sample_cover", "sample_page2", "sample_page3", "sample_page4")
        assertEquals(pages, db.queryAlbumImageInfo("sample").column("name"))
        assertEquals(List(4) { ".png" }, db.queryAlbumImageInfo("sample").column("extension"))
        assertEquals(listOf("2", "2", "1", "1"), db.queryAlbumImageInfo("sample").column("image_type"))
        assertEquals(4, db.countAlbumFiles("sample"))
        assertEquals(listOf("ev1"), db.queryAlbum("sample").column("event_code"))
        assertEquals(listOf("1200x800"), db.queryAlbum("sample").column("size"))
        assertEquals(listOf("1"), db.queryEventType("ev1").column("type"))
        assertEquals("https://example.com/events/ev1", db.getEventShareLink("ev1"))

        db.getMusicCursor("sample").use {
            assertTrue(it.moveToFirst())
            // The code is the path's hashCode with the sign bit cleared: a hash of -5 becomes
            // 2147483643.
            assertEquals(("sample/music.mp3".hashCode() and 0x7fffffff).toLong(), it.getLong(it.getColumnIndexOrThrow("code")))
            assertEquals("sample_music", it.getString(it.getColumnIndexOrThrow("name")))
            // The size is the stub file's length on disk.
            assertEquals(File("stubs/albums/sample/music.mp3").length(), it.getLong(it.getColumnIndexOrThrow("size")))
            assertEquals(1, it.getInt(it.getColumnIndexOrThrow("mode")))
            assertEquals(server.baseUrl + "files/sample/music.mp3", it.getString(it.getColumnIndexOrThrow("url")))
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow("downloaded")))
        }

        // Before page i is marked, exactly i pages count as downloaded; at done 2 the undownloaded
        // names are sample_page3 and sample_page4.
        pages.forEachIndexed { done, name ->
            assertEquals(done, db.queryDownloadedFiles("sample").count)
            assertEquals(pages.drop(done), db.queryUndownloadedFileNames("sample").column("name"))
            // Neither check reports a partly downloaded album as complete.
            assertFalse(db.hasNoUndownloadedFiles("sample") || db.isAlbumFullyDownloaded("sample"))
            db.setFileDownloaded(1, name)
        }
        assertEquals(4, db.queryDownloadedFiles("sample").count)
        assertTrue(db.hasNoUndownloadedFiles("sample") && db.isAlbumFullyDownloaded("sample"))
    }

    @Test
    fun albumSizeEmptyAlbumAndRepeatedSave() {
        // An album with no files counts as fully downloaded.
        assertTrue(db.isAlbumFullyDownloaded("none"))
        // Its size in MB still comes out as 1.
        assertEquals(1, db.getAlbumSizeInMb("none"))
        // An event with no row needs a login, as one whose row says so.
        assertFalse(db.isLoginNotRequired("none"))
        assertTrue(db.isLoginNotRequired("ev1"))
        // Only the four pages count, not the music or the studio cover.
        db.getWritableDatabase().execSQL("UPDATE jvt_files SET size = 3145728")
        // Four pages of 3145728 bytes, 3 MiB each, give 12.
        assertEquals(12, db.getAlbumSizeInMb("sample"))

        // Saved again, the rows are updated: files on the device stay downloaded.
        db.getWritableDatabase().execSQL("UPDATE jvt_files SET downloaded = 1")
        db.getWritableDatabase().execSQL("UPDATE album_musics SET download_status = 1")
        // Saving the same answer again keeps the flags set above.
        ResponseParser.saveResponse(albumJson(), db, dir)
        assertTrue(db.isAlbumFullyDownloaded("sample"))
        assertEquals(1, db.getMusicCursor("sample").use { it.moveToFirst(); it.getInt(it.getColumnIndexOrThrow("downloaded")) })
        assertEquals(4, db.countAlbumFiles("sample"))
        // Six rows remain in jvt_files, so the resave added none, while only four count as album
        // files.
        assertEquals(6, db.getWritableDatabase().rawQuery("SELECT * FROM jvt_files", null).use { it.count })
        // There is one music row, not a duplicate.
        assertEquals(1, db.getMusicCursor("sample").use { it.count })
    }
}
