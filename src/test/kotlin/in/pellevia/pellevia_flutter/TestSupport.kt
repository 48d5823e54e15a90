package `in`.pellevia.pellevia_flutter

import albumserver.ApiServer
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import database.DbHelper
import io.flutter.embedding.engine.FlutterEngine
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.Executor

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

    fun startServer(albums: File = File("stubs/albums")): ApiServer = ApiServer(albums).start()

    fun setFreeSpace(blocks: Int) {
        ShadowStatFs.registerStats("/", blocks, blocks, blocks)
    }

    /** Runs a worker through WorkManager as the Dart side enqueues it, and waits for its end. */
    fun runWork(worker: Class<out ListenableWorker>, input: Data): WorkInfo {
        WorkManagerImpl.setDelegate(null)
        val sync = Executor { it.run() }
        WorkManager.initialize(
            context(),
            Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).setMinimumLoggingLevel(Log.DEBUG).build()
        )
        val workManager = WorkManager.getInstance(context())
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        workManager.enqueue(request).result.get()
        return awaitMain { workManager.getWorkInfoById(request.id).get().takeIf { it.state.isFinished } }
    }

    /** Idles the main looper until the condition gives a value (answers arrive from background threads). */
    fun <T> awaitMain(timeoutMs: Long = 20000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            condition()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
