/*
 * Opens the system share chooser with plain text: an event's link as given, or a promotional
 * string followed by the app's store page address built from its package name.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import `in`.pellevia.pellevia_flutter.R

/** Share chooser intents: an event's link, or the app's own. */
object ShareHelper {
    fun shareEvent(activity: Activity, context: Context, eventCode: String, link: String) {
        share(activity, context, link)
    }

    fun shareApp(activity: Activity, context: Context) {
        share(
            activity, context,
            context.getString(R.string.share_app_text) +
                    "\nhttps://play.google.com/store/apps/details?id=" + context.packageName
        )
    }

    /**
     * Both shares go through here, with the chooser titled from share_event_title.
     */
    private fun share(activity: Activity, context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.share_event_title)))
    }
}
