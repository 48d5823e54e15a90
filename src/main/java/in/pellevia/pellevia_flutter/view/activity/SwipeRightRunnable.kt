package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import `in`.pellevia.pellevia_flutter.R

/** The right arrow's drag, from the curl view's right to its left; frees fab3 at the end. */
class SwipeRightRunnable(
    downTime: Long,
    eventTime: Long,
    xPosition: IntArray,
    top: Int,
    activity: CurlActivity,
    left: Int,
    handler: Handler
) : SwipeRunnable(downTime, xPosition, top, activity, left, handler, R.id.fab3)
