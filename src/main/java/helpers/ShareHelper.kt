package helpers

import android.app.Activity
import android.content.Context

object ShareHelper {
    fun shareEvent(activity: Activity, context: Context, eventCode: String, link: String) {
        TODO()
    }

    fun shareApp(activity: Activity, context: Context) {
        TODO()
    }
}
