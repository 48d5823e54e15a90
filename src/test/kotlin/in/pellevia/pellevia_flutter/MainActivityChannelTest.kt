/*
 * Each test sends method calls over the pelleviaNative channel of the activity's Flutter engine.
 * It then checks the reply's value or error, or the activity the call starts. The database is
 * fresh for every test, and showCurlAlbum reads the albums saved just before it.
 */
package `in`.pellevia.pellevia_flutter

import android.provider.Settings
import database.DbHelper
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import parsing.ResponseParser
import java.io.File

/** Each channel method called from the Dart side of the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    private lateinit var db: DbHelper
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        db = TestSupport.freshDatabase()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The reply carries the answered flag, the value and the error that the tests read.
     */
    private fun call(method: String, args: Any? = null): BinaryMessenger.Reply =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("pelleviaNative", method, args)

    @Suppress("DEPRECATION")
    @Test
    fun deviceChecksAnswerFromTheDevice() {
        ShadowBuild.setFingerprint("samsung/o1sxeea/o1s:13/TP1A.220624.014/G991BXXU5:user/release-keys")
        ShadowBuild.setModel("SM-G991B")
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setDevice("o1s")
        ShadowBuild.setProduct("o1sxeea")
        ShadowBuild.setBoard("exynos2100")
        // With every Build field set to a real device's values, the answer is false.
        assertEquals(false, call("isRunningOnEmulator").value)
        ShadowBuild.setFingerprint("generic/sdk_x86/generic_x86:10/QSR1.190920.001/5891938:userdebug/test-keys")
        // Changing only the fingerprint to a generic sdk one flips the answer to true.
        assertEquals(true, call("isRunningOnEmulator").value)

        // The secure development setting decides the answer, both ways.
        Settings.Secure.putInt(activity.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, call("isDeveloperModeEnabled").value)
        Settings.Secure.putInt(activity.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertEquals(false, call("isDeveloperModeEnabled").value)
    }

    @Test
    fun savedFileReadsBack() {
        // Includes 0 and -1, to show the bytes come back unchanged.
        val bytes = byteArrayOf(1, 2, 3, 0, -1)
        assertEquals(true, call("saveFile", mapOf("fileName" to "a.bin", "fileData" to bytes)).value)
        assertArrayEquals(bytes, call("getFile", mapOf("fileName" to "a.bin")).value as ByteArray)
        val missing = call("getFile", mapOf("fileName" to "missing.bin"))
        assertTrue(missing.answered)
        // A missing file is answered with null, not with an error.
        assertNull(missing.value)
    }

    @Test
    fun showCurlAlbumStartsTheViewerWithTheAlbum() {
        val dir = File(activity.applicationInfo.dataDir, "app_flutter")
        // Three sizes: wider than tall gives Landscape, taller than wide gives Portrait, and equal
        // sides give Square.
        for ((size, orientation) in listOf("1200x800" to "Landscape", "800x1200" to "Portrait", "1000x1000" to "Square")) {
            // Each pass saves album a1 again with the new size.
            ResponseParser.saveResponse(
                """{"data":{"events":[{"code":"ev1","name":"E","type":3,"login_required":0,"share_link":"https://x/ev1"}],
                "albums":[{"code":"a1","event_code":"ev1","size":"$size","type":1}]}}""", db, dir
            )
            call("showCurlAlbum", mapOf("albumCode" to "a1", "key" to "k"))
            // nextStartedActivity takes the intent off the queue, so each pass sees its own.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(CurlActivity::class.java.name, intent.component!!.className)
            val extras = intent.extras!!
            // eventType 3 comes from the event row and albumType 1 from the album row; updatedAt
            // is 10, and musicCode gives null.
            assertEquals(
                listOf("ev1", "a1", 1, 10, null, size, 3, orientation),
                listOf("eventCode", "albumCode", "albumType", "updatedAt", "musicCode", "albumSize", "eventType", "orientation")
                    .map { extras.get(it) }
            )
        }
        val missing = call("showCurlAlbum", mapOf("albumCode" to "none", "key" to "k"))
        // An unknown album code is answered with this error and starts nothing.
        assertEquals("albumNotFound: No album with code none", missing.error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sampleAnswersNull() {
        // The method "sample" is answered, with null.
        val reply = call("sample")
        assertTrue(reply.answered)
        assertNull(reply.value)
    }
}
