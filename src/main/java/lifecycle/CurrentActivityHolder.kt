/*
 * Creating or resuming an activity makes it current; destroying it clears it only while it is
 * still the current one. The other callbacks do nothing.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the activity in front; the application registers it for the activities' lifecycle callbacks. */
object CurrentActivityHolder : Application.ActivityLifecycleCallbacks {
    private var current: Activity? = null

    /**
     * Null before any activity is created and after the current one is destroyed.
     */
    fun get(): Activity? {
        return current
    }

    override fun onActivityResumed(activity: Activity) {
        current = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // An identity check: if A is destroyed after B was created, current stays B.
        if (current === activity) current = null
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
