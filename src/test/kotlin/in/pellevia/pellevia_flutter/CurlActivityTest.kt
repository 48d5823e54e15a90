/*
 * Runs CurlActivity against the local album server. setUp saves the sample album through the
 * worker, sets the decryption key and makes AsyncTask work run inline. Each test then drives the
 * main looper with a moving clock until the pages, the wake locks or the dialog reach the expected
 * state.
 */
package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.Data
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.worker.UpdateAlbumImagesWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** The album is saved but none of its images is on the device when CurlActivity opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CurlActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        TestSupport.freshDatabase()
        // 1 shl 20 is 1048576.
        TestSupport.setFreeSpace(1 shl 20)
        server = TestSupport.startServer()
        // The same input keys as WorkKeys uses: page status 1 and the album code under "id".
        TestSupport.runWork(
            UpdateAlbumImagesWorker::class.java,
            Data.Builder().putInt("page_status", 1).putString("id", "sample").build()
        )
        EncryptAndDecryptFiles.setKey(TestSupport.sampleKey)
        // AsyncTask bodies run at once on the posting thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The extras MainActivity.launchCurlActivity puts. */
    private fun intent(orientation: String, size: String): Intent = Intent(TestSupport.context(), CurlActivity::class.java)
        .putExtra("eventCode", "ev1").putExtra("albumCode", "sample").putExtra("albumType", 1)
        .putExtra("updatedAt", 10).putExtra("musicCode", "").putExtra("albumSize", size)
        .putExtra("eventType", 1).putExtra("orientation", orientation)

    /**
     * setup runs create, start and resume before returning the activity.
     */
    private fun open(orientation: String, size: String): CurlActivity =
        Robolectric.buildActivity(CurlActivity::class.java, intent(orientation, size)).setup().get()

    /** Runs the main looper, its clock moving (the activity posts with delays), until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) = TestSupport.awaitMain(60000) {
        // Each poll moves the clock 100 ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // True once the condition holds, null before that.
        true.takeIf { condition() }
    }

    /** The colours in the middle of the left and the right page as the curl view draws them. */
    private fun pageColours(activity: CurlActivity): List<String> {
        val bitmap = Bitmap.createBitmap(activity.curl.width, activity.curl.height, Bitmap.Config.ARGB_8888)
        activity.curl.draw(Canvas(bitmap))
        // Samples at a quarter and at three quarters of the width, at mid height: for width 1200
        // that is x 300 and x 900. The colours come back as ARGB hex.
        return listOf(1, 3).map { Integer.toHexString(bitmap.getPixel(bitmap.width * it / 4, bitmap.height / 2)) }
    }

    private fun downloadsShowsAndTurns(activity: CurlActivity) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Progress at 100 is taken as the end of the downloads.
        idleUntil { progressBar.progress >= 100 }
        // The first sheet's front (the cover's right half) lies on the right.
        assertEquals("ffff8000", pageColours(activity)[1])
        val fab3 = activity.findViewById<View>(R.id.fab3)
        fab3.performClick()
        // SwipeRunnable makes fab3 clickable again only when its drag lifts, so this waits out the
        // page turn.
        idleUntil { fab3.isClickable }
        // One turn forward gives index 1.
        assertEquals(1, activity.curl.getCurrentIndex())
        // Its back (page 2's left half) now lies on the left, beside the second sheet's front.
        assertEquals(listOf("ffffff00", "ff00c000"), pageColours(activity))
        val fab4 = activity.findViewById<View>(R.id.fab4)
        fab4.performClick()
        // The same wait, for fab4's drag back.
        idleUntil { fab4.isClickable }
        // Back on the first sheet.
        assertEquals(0, activity.curl.getCurrentIndex())
    }

    /**
     * Runs with the land qualifier, matching the Landscape extra and the wider size.
     */
    @Test
    @Config(qualifiers = "land")
    fun landscapeDownloadsShowsTheImagesAndTurns() {
        downloadsShowsAndTurns(open("Landscape", "1200x800"))
    }

    @Test
    fun portraitDownloadsShowsTheImagesAndTurns() {
        // No qualifier: the default portrait configuration, with the taller size.
        downloadsShowsAndTurns(open("Portrait", "800x1200"))
    }

    @Test
    fun theWakeLocksHeldForTheDownloadsAreReleasedWhenTheViewerIsLeftBeforeTheyEnd() {
        val controller = Robolectric.buildActivity(CurlActivity::class.java, intent("Landscape", "1200x800")).setup()
        // Opening the viewer takes a wake lock that is held at once.
        val first = ShadowPowerManager.getLatestWakeLock()
        assertTrue(first.isHeld)
        // Back from the background, the content is loaded again and takes a new lock.
        controller.pause().stop().start().resume()
        // Stopping released the first lock.
        assertFalse(first.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.pause().stop().destroy()
        // Destroying releases the newest lock too.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun offlineShowsTheOfflineDialogAndLoadsWhenTheConnectionIsBack() {
        // The network is off before the activity opens.
        TestSupport.setNetwork(false)
        val activity = open("Landscape", "1200x800")
        val offline = activity.getString(R.string.check_connection)
        // Waits for the latest dialog's message to equal the check_connection text.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == offline }

        // Back online: the connectivity monitor reloads and the images download.
        TestSupport.setNetwork(true)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        idleUntil { progressBar.progress >= 100 }
    }
}
