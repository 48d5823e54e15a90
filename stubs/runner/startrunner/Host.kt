// The host's part of the start runner (no Android device or Dart side here): the device's free space and network,
// WorkManager as the Dart side's plugin starts it and runs a work to its end, and the main looper idled while answers
// arrive from background threads. Used by the start runner (StartScript) and by the tests (TestSupport).
package startrunner

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

object Host {

    /** The device's free space, in 4 KiB blocks. */
    fun setFreeSpace(blocks: Int) {
        ShadowStatFs.registerStats("/", blocks, blocks, blocks)
    }

    /** Enqueues the worker through WorkManager as the Dart side does, and waits for its end. */
    fun runWork(context: Context, worker: Class<out ListenableWorker>, input: Data): WorkInfo {
        val workManager = workManager(context.applicationContext)
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        workManager.enqueue(request).result.get()
        return awaitMain { workManager.getWorkInfoById(request.id).get().takeIf { it.state.isFinished } }
    }

    /**
     * The app's WorkManager, as its initializer starts it once per application (no manifest merge here); work runs
     * on the calling thread. An instance left from an earlier application (an earlier test) is replaced.
     */
    @SuppressLint("RestrictedApi")
    private fun workManager(app: Context): WorkManager {
        // Reused only when tied to this same application object, since each test has a new one;
        // the library's own getInstance keeps one instance per process.
        WorkManagerImpl.getInstance()?.takeIf { it.applicationContext === app }?.let { return it }
        val sync = Executor { it.run() }
        val configuration =
            Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).setMinimumLoggingLevel(Log.DEBUG).build()
        val workManager = WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        WorkManagerImpl.setDelegate(workManager)
        return workManager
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

    /**
     * Lets the main looper and background work settle: runs the main looper with its clock following real time until
     * nothing has been due on it within dueMs (posted delays come due), no AsyncTask has run and no thread of the app's
     * executors has been at work (downloads and their answers) for quietMs, at most maxMs. Each round ends with
     * onRound (the runner follows the activities and draws the window there); what a round leaves due counts too.
     */
    fun settle(quietMs: Long = 800, dueMs: Long = 2000, maxMs: Long = 15000, onRound: () -> Unit = {}) {
        val looper = shadowOf(Looper.getMainLooper())
        val tasks = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val start = System.currentTimeMillis()
        var quietSince = start
        var last = start
        fun busy(): Boolean {
            val next = looper.nextScheduledTaskTime
            return !looper.isIdle || tasks.activeCount > 0 || executorsAtWork() ||
                (next != Duration.ZERO && next <= Duration.ofMillis(SystemClock.uptimeMillis() + dueMs))
        }
        while (true) {
            val now = System.currentTimeMillis()
            if (now - quietSince >= quietMs || now - start >= maxMs) return
            // The looper clock moves on by the real time since the last round, at least 1 ms, so
            // posted delays come due about as on a device.
            val step = Duration.ofMillis(maxOf(1L, now - last))
            last = now
            val busyBefore = busy()
            looper.idleFor(step)
            onRound()
            if (busyBefore || busy()) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }

    /** Whether a thread of the app's executors (Executors' pool-N-thread-M) is running rather than waiting for work. */
    private fun executorsAtWork(): Boolean {
        val threads = arrayOfNulls<Thread>(Thread.activeCount() + 16)
        val count = Thread.enumerate(threads)
        // Only threads named pool- count, so threads with other names are not waited for.
        return threads.take(count).any { it!!.name.startsWith("pool-") && it.state == Thread.State.RUNNABLE }
    }

    /** The network the device had before it went off, with its info. */
    private var lastNetwork: Pair<Network, NetworkInfo>? = null

    /**
     * The device loses (on = false) or gets back its connection: the active network goes or comes back, and the
     * registered network callbacks hear it lost or available, as the system tells them.
     */
    fun setNetwork(context: Context, on: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        if (!on) {
            // Going off while already offline does nothing and saves no network, so the next
            // setNetwork(on) does nothing either.
            val network = manager.activeNetwork ?: return
            lastNetwork = network to manager.activeNetworkInfo!!
            shadow.setActiveNetworkInfo(null)
            shadow.networkCallbacks.toList().forEach { it.onLost(network) }
        } else {
            val (network, info) = lastNetwork ?: return
            lastNetwork = null
            shadow.setActiveNetworkInfo(info)
            shadow.networkCallbacks.toList().forEach { it.onAvailable(network) }
        }
    }
}
