package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import `in`.pellevia.pellevia_flutter.R

/** The left arrow's drag, from the curl view's left to its right; frees fab4 at the end. */
class SwipeLeftRunnable(
    downTime: Long,
    eventTime: Long,
    xPosition: IntArray,
    bottom: Int,
    activity: CurlActivity,
    right: Int,
    handler: Handler
) : SwipeRunnable(downTime, xPosition, bottom, activity, right, handler, R.id.fab4)
