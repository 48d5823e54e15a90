package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.pellevia_flutter.R

/** Steps the synthetic drag of the right arrow from the curl view's right towards `end`, then lifts it and frees the button. */
class SwipeRightRunnable(
    private val downTime: Long,
    private val eventTime: Long,
    private val xPosition: IntArray,
    private val y: Int,
    private val activity: CurlActivity,
    private val end: Int,
    private val handler: Handler
) : Runnable {
    override fun run() {
        xPosition[0] = maxOf(end, xPosition[0] - maxOf(1, (activity.curl.right - end) / 5))
        val done = xPosition[0] <= end
        val action = if (done) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xPosition[0].toFloat(), y.toFloat(), 0)
        activity.curl.dispatchTouchEvent(event)
        event.recycle()
        if (done) {
            activity.findViewById<FloatingActionButton>(R.id.fab3).isClickable = true
        } else {
            handler.postDelayed(this, 10L)
        }
    }
}
