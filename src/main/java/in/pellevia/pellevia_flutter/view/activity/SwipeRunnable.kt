/*
 * Each run moves the shared xPosition[0] one step and dispatches a move, or at the end an up,
 * always with the same down time. Until the drag is done, it reposts itself on the handler every
 * 10 ms.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

/**
 * Steps an arrow button's synthetic drag across the curl view from where it went down towards `end`, in five steps,
 * then lifts it and makes the button clickable again.
 */
open class SwipeRunnable(
    private val downTime: Long,
    private val xPosition: IntArray,
    private val y: Int,
    private val activity: CurlActivity,
    private val end: Int,
    private val handler: Handler,
    private val buttonId: Int
) : Runnable {
    /**
     * With end minus start of 503, step is 100, so runs reach +500 and then clamp at 503; a
     * distance of 3 gives step 1; a distance of 0 gives step 0, and the first run lifts at once.
     */
    private val step = (end - xPosition[0]).let { Integer.signum(it) * maxOf(1, abs(it) / 5) }

    override fun run() {
        xPosition[0] = if (step > 0) minOf(end, xPosition[0] + step) else maxOf(end, xPosition[0] + step)
        val done = xPosition[0] == end
        val action = if (done) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xPosition[0].toFloat(), y.toFloat(), 0)
        activity.curl.dispatchTouchEvent(event)
        event.recycle()
        if (done) {
            activity.findViewById<FloatingActionButton>(buttonId).isClickable = true
        } else {
            handler.postDelayed(this, 10L)
        }
    }
}
