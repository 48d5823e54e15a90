package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import database.DbHelper
import io.flutter.embedding.engine.FlutterEngine
import org.robolectric.RuntimeEnvironment
import startrunner.Host
import java.io.File

/** Shared set-up: the Dart side's database, the replacement server, the device's free space and WorkManager. */
object TestSupport {
    const val sampleKey = "sample-album-key"

    fun context(): Context = RuntimeEnvironment.getApplication()

    /** Plays the Dart side's start (it creates galleryFlutter.db) and drops DbHelper's instance of an earlier test. */
    fun freshDatabase(): DbHelper {
        DbHelper.setInstance(null)
        FlutterEngine(context())
        return DbHelper.getOrCreateInstance(context())
    }

    /**
     * The default folder is a relative path, resolved against the directory the tests run in.
     */
    fun startServer(albums: File = File("stubs/albums")): ApiServer = ApiServer(albums).start()

    fun setFreeSpace(blocks: Int) = Host.setFreeSpace(blocks)

    fun setNetwork(on: Boolean) = Host.setNetwork(context(), on)

    /** Runs a worker through WorkManager as the Dart side enqueues it, and waits for its end. */
    fun runWork(worker: Class<out ListenableWorker>, input: Data): WorkInfo = Host.runWork(context(), worker, input)

    /** Idles the main looper until the condition gives a value (answers arrive from background threads). */
    fun <T> awaitMain(timeoutMs: Long = 20000, condition: () -> T?): T = Host.awaitMain(timeoutMs, condition)
}
