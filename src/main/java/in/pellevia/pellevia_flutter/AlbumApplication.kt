/*
 * Registers CurrentActivityHolder for activity lifecycle callbacks when the process starts.
 */
package `in`.pellevia.pellevia_flutter

import android.app.Application
import lifecycle.CurrentActivityHolder

class AlbumApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(CurrentActivityHolder)
    }
}
