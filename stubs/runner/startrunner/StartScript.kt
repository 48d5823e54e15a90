// The start runner: the host's part and no more. It stands in for the Android device and the Dart side of the app:
// it starts the replacement server over an album folder, launches MainActivity with the Flutter stand-in and plays
// a script of the Dart side's calls and a user's taps, one step a line. Started by ./start.sh through Surefire
// (its name keeps it out of the normal test run); -Dscript=<file>, -Dalbums=<dir> (stubs/albums by default).
package startrunner

import albumserver.ApiServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.KeyEvent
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class StartScript {

    /** The started activities, the one in front last. */
    private val activities = ArrayList<ActivityController<out Activity>>()

    /** Intents for other apps (a share chooser), printed with the step that sent them. */
    private val sentOut = ArrayList<String>()

    @Test
    fun play() {
        val script = File(System.getProperty("script") ?: error("no script given (-Dscript=<file>)"))
        val server = ApiServer(File(System.getProperty("albums") ?: "stubs/albums")).start()
        var failed = 0
        try {
            Host.setFreeSpace(262144)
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
                println("$line -> $result")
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
                val view = front.findViewById<android.view.View>(id) ?: error("no view ${words[1]}")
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
            "shot" -> {
                val view = front().window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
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

    private fun settle() = Host.settle { follow() }

    /**
     * What the system does with the activities: one started from the one in front comes to the front,
     * a finished one is destroyed and gives the front back.
     */
    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        while (activities.isNotEmpty()) {
            val top = activities.last()
            val started: Intent? = shadowOf(top.get()).nextStartedActivity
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
}
