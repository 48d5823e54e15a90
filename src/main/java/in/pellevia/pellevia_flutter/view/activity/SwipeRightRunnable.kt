package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler

class SwipeRightRunnable(
    private val downTime: Long,
    private val eventTime: Long,
    private val xPosition: IntArray,
    private val y: Int,
    private val activity: CurlActivity,
    private val end: Int,
    private val handler: Handler
) : Runnable {
    override fun run() { TODO() }
}
