// The start runner: the host's part and no more. It stands in for the Android device and the Dart side of the app:
// it starts the replacement server over an album folder, launches MainActivity with the Flutter stand-in and plays
// a script of the Dart side's calls and a user's taps, touches and device changes (network, free space, leaving the
// app), one step a line. After each step it draws the window in front, as the display does, and prints the dialog in
// front and the toasts shown. Started by ./start.sh through Surefire (its name keeps it out of the normal test run);
// -Dscript=<file>, -Dalbums=<dir> (stubs/albums by default).
package startrunner

import albumserver.ApiServer
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import dalvik.system.CloseGuard
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import `in`.pellevia.pellevia_flutter.worker.GetUnDownloadedImageUrlworker
import `in`.pellevia.pellevia_flutter.worker.UpdateAlbumImagesWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class StartScript {

    /** The started activities, the one in front last. */
    private val activities = ArrayList<ActivityController<out Activity>>()

    /** Intents for other apps (a share chooser), printed with the step that sent them. */
    private val sentOut = ArrayList<String>()

    /** The texts of the toasts shown during a step, and how many toasts had been shown before. */
    private val toasts = ArrayList<String>()
    private var toastsSeen = 0

    /** The device's media players, as the app made them, and the names of the sources handed to them. */
    private val players = ArrayList<MediaPlayer>()
    private val sources = HashSet<String>()

    private lateinit var server: ApiServer

    @Test
    fun play() {
        val script = File(System.getProperty("script") ?: error("no script given (-Dscript=<file>)"))
        server = ApiServer(File(System.getProperty("albums") ?: "stubs/albums")).start()
        var failed = 0
        try {
            Host.setFreeSpace(262144)
            // The device's media player plays any source the app hands it, a file or a bundled asset, and answers a
            // call made in the wrong state as the real one does (an exception, or its error state).
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(TRACK_MS, 0) }
            ShadowMediaPlayer.setCreateListener { player, shadow ->
                shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
                players.add(player)
            }
            DataSource.setFileDescriptorTransform { fd, _ -> sourceName(fd).also { sources.add(it) } }
            // Reports of unclosed cursors go to the log, as on a device, not to the console.
            CloseGuard.setReporter(object : CloseGuard.Reporter {
                override fun report(message: String, allocationSite: Throwable?) {
                    Log.w("System", message, allocationSite)
                }

                override fun report(message: String) {
                    Log.w("System", message)
                }
            })
            activities.add(Robolectric.buildActivity(MainActivity::class.java).setup())
            settle()
            for (line in script.readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val result = try {
                    step(line)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    failed++
                    "failed: $e"
                }
                val dialog = dialog()?.let { ", dialog \"${texts(it).joinToString(": ")}\"" }.orEmpty()
                println("$line -> $result$dialog" + toasts.joinToString("") { ", toast \"$it\"" })
                toasts.clear()
            }
            val front = activities.lastOrNull()?.get()
            println("front: " + if (front == null) "none" else "${front.javaClass.simpleName} ${extras(front.intent)}")
        } finally {
            server.stop()
        }
        if (failed > 0) throw AssertionError("$failed step(s) failed")
    }

    private fun step(line: String): String {
        val words = line.split(Regex("\\s+"), 3)
        return when (words[0]) {
            "call" -> {
                val args = words.getOrNull(2)?.let { value(JsonParser.parseString(it), "") }
                val main = activities.map { it.get() }.filterIsInstance<MainActivity>().lastOrNull()
                    ?: error("MainActivity is not running")
                val reply = main.flutterEngine!!.dartExecutor.binaryMessenger
                    .invokeMethod("pelleviaNative", words[1], args)
                settle()
                when {
                    !reply.answered -> "no answer"
                    reply.error != null -> "error ${reply.error}"
                    else -> reply.value.let { if (it is ByteArray) String(it, Charsets.UTF_8) else it.toString() }
                }
            }
            "work" -> {
                val rest = words[2].split(Regex("\\s+"), 2)
                val input = Data.Builder().putInt("page_status", 1).putString("id", rest[0])
                val worker: Class<out ListenableWorker> = when (words[1]) {
                    "update" -> UpdateAlbumImagesWorker::class.java
                    "images" -> GetUnDownloadedImageUrlworker::class.java.also { input.putBoolean("storage", true) }
                    else -> error("work update|images <albumCode> [json input]")
                }
                rest.getOrNull(1)?.let { JsonParser.parseString(it).asJsonObject.entrySet() }?.forEach { (key, json) ->
                    when (val v = value(json, key)) {
                        is Boolean -> input.putBoolean(key, v)
                        is Int -> input.putInt(key, v)
                        is Long -> input.putLong(key, v)
                        is Double -> input.putDouble(key, v)
                        else -> input.putString(key, v?.toString())
                    }
                }
                val info = Host.runWork(RuntimeEnvironment.getApplication(), worker, input.build())
                settle()
                "${info.state} ${info.outputData.keyValueMap}"
            }
            "tap" -> {
                val front = front()
                val id = front.resources.getIdentifier(words[1], "id", front.packageName)
                val view = front.findViewById<View>(id) ?: error("no view ${words[1]}")
                // A view not shown is not clicked, where on a device a tap would reach whatever
                // lies under it.
                if (!view.isShown) return "not shown"
                // performClick runs the click handling directly, without the touch events a finger
                // would send.
                val clicked = view.performClick()
                // A tap redraws the window on a device (the button's ripple).
                front.window.decorView.invalidate()
                settle()
                (if (clicked) "clicked" else "not handled") + ", front ${frontName()}" + sent()
            }
            "back" -> {
                val front = front()
                front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                settle()
                "front ${frontName()}"
            }
            "press" -> {
                val text = line.substringAfter(' ').trim()
                val dialog = dialog() ?: error("no dialog in front")
                val button = views(dialog.window!!.decorView).filterIsInstance<Button>()
                    .firstOrNull { it.isShown && it.text.toString().equals(text, ignoreCase = true) }
                    ?: error("no button $text")
                button.performClick()
                settle()
                "pressed, front ${frontName()}"
            }
            "touch", "drag" -> {
                val numbers = line.split(Regex("\\s+")).drop(1).map { it.toFloat() }
                // Touches are not passed to a dialog; while one is showing the step only reports
                // it.
                if (dialog() != null) return "under the dialog"
                val (x1, y1) = numbers
                gesture(x1, y1, numbers.getOrElse(2) { x1 }, numbers.getOrElse(3) { y1 })
                settle()
                "${if (words[0] == "drag") "dragged" else "touched"}, front ${frontName()}" + sent()
            }
            "network" -> {
                val on = words[1] == "on"
                Host.setNetwork(RuntimeEnvironment.getApplication(), on)
                // A remote server can't be reached from a device that is offline.
                if (on) server.start() else server.stop()
                settle()
                "network ${words[1]}"
            }
            "space" -> {
                Host.setFreeSpace(words[1].toInt())
                "${words[1]} blocks free"
            }
            "leave" -> {
                // Only the front activity is paused and stopped; the ones behind it stay as they
                // are.
                activities.last().pause().stop()
                settle()
                "left ${frontName()}"
            }
            "return" -> {
                activities.last().restart().resume()
                settle()
                "front ${frontName()}"
            }
            "music" -> players.joinToString("; ") { player ->
                val shadow = shadowOf(player)
                val state = when (shadow.state) {
                    ShadowMediaPlayer.State.STARTED -> "playing"
                    else -> shadow.state.name.lowercase()
                }
                // Matches the player's data source against the names recorded by the descriptor
                // transform; a source set another way shows as nothing.
                val source = sources.firstOrNull { DataSource.toDataSource(it) == shadow.dataSource } ?: "nothing"
                "$state $source"
            }.ifEmpty { "no player" }
            "shot" -> {
                val bitmap = render(front().window.decorView)
                val file = File(words[1])
                file.absoluteFile.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                "${bitmap.width}x${bitmap.height} of ${frontName()}"
            }
            else -> error("unknown step")
        }
    }

    private fun sent(): String {
        val text = sentOut.joinToString("") { ", sent $it" }
        sentOut.clear()
        return text
    }

    private fun front(): Activity = activities.lastOrNull()?.get() ?: error("no activity in front")

    private fun frontName(): String = activities.lastOrNull()?.get()?.javaClass?.simpleName ?: "none"

    private fun settle() = Host.settle {
        follow()
        draw()
        val shown = ShadowToast.shownToastCount()
        // Toasts are read once a round, so of two shown in the same round the latest is printed.
        if (shown > toastsSeen) toasts.add(ShadowToast.getTextOfLatestToast())
        toastsSeen = shown
    }

    /** Draws the window in front when it has changed, as the display does; views ask for their content then. */
    private fun draw() {
        val view = activities.lastOrNull()?.get()?.window?.decorView ?: return
        if (view.width == 0 || view.height == 0 || !view.isDirty) return
        render(view)
    }

    private fun render(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** The dialog in front, if one is showing. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The texts a dialog shows (its title and message), its buttons left out. */
    private fun texts(dialog: Dialog): List<String> = views(dialog.window!!.decorView)
        .filter { it is TextView && it !is Button && it.isShown && it.text.isNotEmpty() }
        .map { (it as TextView).text.toString() }

    private fun views(view: View): List<View> {
        if (view !is ViewGroup) return listOf(view)
        return listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
    }

    /** A finger on the screen: down at the first point, a few moves to the second, up there (a touch: one point). */
    private fun gesture(x1: Float, y1: Float, x2: Float, y2: Float) {
        val window = front().window.decorView
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x1, y1)
        // A drag sends five moves 16 ms apart, where a device sends as many as the finger's motion
        // yields.
        val moves = if (x1 == x2 && y1 == y2) 0 else 5
        for (i in 1..moves) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves)
        }
        send(MotionEvent.ACTION_UP, x2, y2)
    }

    /** What a file descriptor handed to the player reads: a file of the app's, or a track bundled in the app. */
    private fun sourceName(fd: FileDescriptor): String {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        // Reads the descriptor's target through /proc/self/fd, which Linux provides.
        val file = Files.readSymbolicLink(Paths.get("/proc/self/fd/$number")).toFile()
        val data = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir).absoluteFile
        return if (file.absolutePath.startsWith(data.path)) file.name else "the bundled track"
    }

    /**
     * What the system does with the activities: one started from the one in front comes to the front,
     * a finished one is destroyed and gives the front back.
     */
    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        while (activities.isNotEmpty()) {
            val top = activities.last()
            // Only the front activity's started intents are followed; flags and launch modes are
            // ignored, so every start builds a new activity on top, unlike the system's task
            // handling.
            val started: Intent? = shadowOf(top.get()).nextStartedActivity
            // An intent with no component goes to another app: it is recorded, not started.
            if (started?.component == null && started != null) {
                val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: started
                sentOut.add("${started.action} ${shared.action} ${extras(shared)}")
                continue
            }
            if (started != null) {
                top.pause()
                val cls = Class.forName(started.component!!.className) as Class<Activity>
                activities.add(Robolectric.buildActivity(cls, started).setup())
                top.stop()
                continue
            }
            // Any finished activity in the list is taken out; the one below is restarted and
            // resumed only when the finished one was in front.
            val finished = activities.firstOrNull { it.get().isFinishing } ?: return
            activities.remove(finished)
            if (finished === top) {
                finished.pause()
                activities.lastOrNull()?.restart()?.resume()
                finished.stop()
            }
            finished.destroy()
        }
    }

    /** A JSON value as the Dart side's codec hands it over; a string given for fileData arrives as its bytes. */
    private fun value(json: JsonElement, key: String): Any? = when {
        json.isJsonNull -> null
        json.isJsonObject -> json.asJsonObject.entrySet().associate { (k, v) -> k to value(v, k) }
        json.isJsonArray -> json.asJsonArray.map { value(it, "") }
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isNumber -> json.asString.let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
        key == "fileData" -> json.asString.toByteArray(Charsets.UTF_8)
        else -> json.asString
    }

    private fun extras(intent: Intent): String {
        val bundle = intent.extras ?: return "{}"
        return bundle.keySet().sorted().joinToString(", ", "{", "}") { "$it=${bundle.get(it)}" }
    }

    companion object {
        /** The length the device's media player gives each source. */
        const val TRACK_MS = 180000
    }
}
