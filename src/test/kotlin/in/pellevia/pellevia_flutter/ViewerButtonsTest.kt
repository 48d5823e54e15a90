/*
 * Opens CurlActivity under Robolectric on an album prepared the way a real start leaves it: setUp
 * saves the sample album with UpdateAlbumImagesWorker, fetches its images with
 * GetUnDownloadedImageUrlworker and sets the decryption key. open() builds the intent with the
 * extras the activity reads, idles the main looper for a second and draws the window once, since
 * views here ask for their content only when drawn. Players are collected as ShadowMediaPlayer
 * creates them, so tests reach the activity's player through players.
 */
package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import constants.PrefKeys
import database.DbHelper
import download.DownloadHelper
import download.DownloadQueue
import download.DownloadTask
import guide.GuideView
import helpers.CacheManager
import helpers.PrefsHelper
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.worker.GetUnDownloadedImageUrlworker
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

/** The sample album saved and downloaded as a real start does, then CurlActivity's buttons and music. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
class ViewerButtonsTest {
    private val context = TestSupport.context()
    private lateinit var db: DbHelper
    private lateinit var server: ApiServer
    /**
     * Filled in creation order by the create listener set in setUp; after a second open the newer
     * player is last.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        db = TestSupport.freshDatabase()
        TestSupport.setFreeSpace(1 shl 20)
        server = TestSupport.startServer()
        // One builder serves both works: the second keeps id sample and has page_status set to 2
        // and storage added.
        val input = Data.Builder().putInt("page_status", 1).putString("id", "sample")
        TestSupport.runWork(UpdateAlbumImagesWorker::class.java, input.build())
        TestSupport.runWork(GetUnDownloadedImageUrlworker::class.java, input.putInt("page_status", 2).putBoolean("storage", true).build())
        EncryptAndDecryptFiles.setKey(TestSupport.sampleKey)
        // AsyncTasks run on the thread that executes them, so their results are in place once the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The host's media info for any source, as a device has for a real file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The first-open help cards were seen on an earlier start.
        PrefsHelper.putInt(context, "guideView_completed_album_bottom", 2)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * musicCode is the first file code stored for the album, so the activity gets the track setUp
     * saved; tests vary only updatedAt and eventType.
     */
    private fun open(updatedAt: Int = 10, eventType: Int = 1): CurlActivity {
        val intent = Intent(context, CurlActivity::class.java)
            .putExtra("eventCode", "ev1").putExtra("albumCode", "sample").putExtra("albumType", 1)
            .putExtra("updatedAt", updatedAt).putExtra("musicCode", db.getFirstFileCode("sample"))
            .putExtra("albumSize", "1200x800").putExtra("eventType", eventType).putExtra("orientation", "Landscape")
        val activity = Robolectric.buildActivity(CurlActivity::class.java, intent).setup().get()
        // Laid out, its menu opened, and drawn as the screen shows it (Robolectric draws only when asked).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null when the album has no music row, the state the last test waits for.
     */
    private fun music(column: String): String? {
        val cursor = db.getMusicCursor("sample")
        return if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
    }

    /**
     * The lambda is asked again each round, so a player made while waiting is found.
     */
    private fun awaitPlaying(player: () -> MediaPlayer) = TestSupport.awaitMain { true.takeIf { player().isPlaying } }

    @Test
    fun zoomShowsTheSpreadOnScreenAndSliderJumpsToATappedThumbnail() {
        val activity = open()
        val decor = activity.window.decorView as ViewGroup
        // A back press, sent as a down then an up event as the key arrives on a device.
        val back: (View) -> Unit = {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
        // The zoom view is opened twice, closed first by a click on it and then by back; each time
        // it must leave the window.
        for (close in listOf(View::performClick, back)) {
            activity.findViewById<View>(R.id.fab2).performClick()
            // The next frame (on a device the tap's ripple brings it).
            activity.curl.invalidate()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The names of the two pages on screen, as read from preferences; a missing one fails
            // at !!.
            val names = listOf("image_name_first", "image_name_second").map { PrefsHelper.getString(context, it)!! }
            // Taken as the decor view's last child, the view added on top.
            val zoom = decor.getChildAt(decor.childCount - 1) as LinearLayout
            assertEquals(2, zoom.childCount)
            for (i in 0..1) {
                val shown = ((zoom.getChildAt(i) as ImageView).drawable as BitmapDrawable).bitmap
                // Each zoomed page must match, pixel for pixel, what getImageBitmap gives for its
                // name.
                assertTrue(shown.sameAs(activity.getImageBitmap(names[i], "2")))
            }
            close(zoom)
            assertEquals(-1, decor.indexOfChild(zoom))
        }
        // Back closed only the zoom view, not the activity.
        assertFalse(activity.isFinishing)

        val slider = activity.findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
        val fab1 = activity.findViewById<View>(R.id.fab1)
        // fab1 toggles the slider: one click hides it, the next shows it again.
        fab1.performClick()
        assertEquals(View.INVISIBLE, slider.visibility)
        fab1.performClick()
        assertEquals(View.VISIBLE, slider.visibility)
        idle()
        assertEquals(4, slider.adapter!!.itemCount)
        // The third entry is a single page: its right side is empty and hidden.
        val thumbnail = slider.findViewHolderForAdapterPosition(2)!!.itemView as ViewGroup
        assertTrue((thumbnail.getChildAt(0) as ImageView).drawable is BitmapDrawable)
        assertEquals(View.GONE, thumbnail.getChildAt(1).visibility)
        // A thumbnail click moves the curl view to that entry, index 2.
        thumbnail.performClick()
        assertEquals(2, activity.curl.getCurrentIndex())
    }

    @Test
    fun aDownloadEndingOnAnAlbumAlreadyOnTheDeviceShowsItsContent() {
        val activity = open()
        // A download task queued while the album is already saved must still drive the progress
        // bar to 100, or the await times out.
        DownloadQueue.getInstance()!!.addTask(DownloadTask("sample_cover", 2, activity, DownloadHelper(activity)))
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        TestSupport.awaitMain { true.takeIf { progressBar.progress == 100 } }
    }

    @Test
    fun helpCardsShowOneAfterAnotherBesideTheirButtons() {
        val activity = open()
        activity.findViewById<View>(R.id.fab6).performClick()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val titles = ArrayList<String>()
        // Each round idles, expects exactly one card, takes its title and closes it; the loop ends
        // when a close leaves no card.
        while (true) {
            idle()
            val cards = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GuideView>()
            if (cards.isEmpty()) break
            assertEquals(1, cards.size)
            titles.add(((cards[0].getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString())
            if (titles.size == 1) {
                val fab4 = activity.findViewById<View>(R.id.fab4)
                val at = IntArray(2).also { fab4.getLocationInWindow(it) }
                // The first card's left edge must sit at fab4's right edge, in window coordinates.
                assertEquals(at[0] + fab4.width, IntArray(2).also { cards[0].getLocationInWindow(it) }[0])
            }
            cards[0].closeView.performClick()
        }
        val expected = listOf(
            R.string.move_left_album_view_page_title, R.string.move_right_album_view_page_title, R.string.back_press_title,
            R.string.show_image_view_slider_title, R.string.zoom_image_view_title, R.string.listen_music_title, R.string.share_event_title
        )
        // Order matters: all seven titles in this sequence.
        assertEquals(expected.map { activity.getString(it) }, titles)
    }

    @Test
    fun shareOffersTheEventLinkOrForEventType6TheApp() {
        // One activity per event type; each one's share is read from its own started activities.
        val sent = listOf(1, 6).map { type ->
            val activity = open(eventType = type)
            activity.findViewById<View>(R.id.fab7).performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        assertEquals("https://example.com/events/ev1", sent[0])
        // Event type 6 shares text ending with details?id= and the app's package name instead of
        // the event link.
        assertTrue(sent[1].endsWith("details?id=" + context.packageName))
    }

    @Test
    fun offlineTheBundledTrackPlaysAndFab5StopsAndRestartsIt() {
        // Set before opening, so the activity starts without a connection.
        TestSupport.setNetwork(false)
        val activity = open()
        val player = players.single()
        assertTrue(player.isPlaying)
        // "0": nothing was downloaded while offline.
        assertEquals("0", music("downloaded"))
        val fab5 = activity.findViewById<View>(R.id.fab5)
        fab5.performClick()
        assertFalse(player.isPlaying)
        // The second read uses the opposite default, so a missing key would fail as well.
        assertTrue(PrefsHelper.getBoolean(context, PrefKeys.musicStoppedKey, false))
        fab5.performClick()
        assertTrue(player.isPlaying)
        assertFalse(PrefsHelper.getBoolean(context, PrefKeys.musicStoppedKey, true))
    }

    @Test
    fun aMode1TrackIsDownloadedFromItsUrlAndPlays() {
        open(updatedAt = 0)
        awaitPlaying { players.single() }
        assertEquals("1", music("downloaded"))
        val file = CacheManager.getImageFile(context, music("name")!!)
        // The cached file must hold the exact bytes the server serves for the sample album.
        assertTrue(file.readBytes().contentEquals(File("stubs/albums/sample/music.mp3").readBytes()))
    }

    @Test
    fun anotherModeAsksTheFileListThenDownloadsAListedTrackAndDropsAnUnlistedOne() {
        val code = db.getFirstFileCode("sample")!!
        val sql = db.getWritableDatabase()
        // Mode 2 with a url other than the server's: the url asserted below must come from the
        // file list.
        sql.execSQL("UPDATE jvt_files SET mode = 2, url = 'http://localhost:1/gone' WHERE code = ?", arrayOf(code))
        open(updatedAt = 0)
        awaitPlaying { players.last() }
        assertEquals("http://localhost:8686/files/sample/music.mp3", music("url"))
        assertEquals("1", music("downloaded"))

        // A code no album lists any more (status 3): its music row goes.
        sql.execSQL("UPDATE jvt_files SET code = 7 WHERE code = ?", arrayOf(code))
        // Code 7 goes into all three tables so file, connector and music row still point at one
        // another.
        sql.execSQL("UPDATE jvt_file_connectors SET jvt_file_code = 7 WHERE jvt_file_code = ?", arrayOf(code))
        sql.execSQL("UPDATE album_musics SET music_id = 7, download_status = 0 WHERE music_id = ?", arrayOf(code))
        open(updatedAt = 0)
        TestSupport.awaitMain { true.takeIf { music("code") == null } }
    }
}
