/*
 * The overlay is added to the decor view, not to the activity's layout, so it covers everything.
 * Each image's type comes from the first albumImagesMap entry that names it.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import database.ImageTypes
import helpers.PrefsHelper

/**
 * Fab2's zoom: on the curl view's next pre-draw it removes itself and lays the spread on screen (the names
 * updatePage keeps under "image_name_first" and "image_name_second") side by side over the whole window,
 * closed by a tap or back.
 */
class ZoomPreDrawListener(private val activity: CurlActivity) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first, so later frames do not add another overlay.
        activity.curl.viewTreeObserver.removeOnPreDrawListener(this)
        val decor = activity.window.decorView as ViewGroup
        val zoom = LinearLayout(activity)
        zoom.gravity = Gravity.CENTER
        zoom.setBackgroundColor(Color.BLACK)
        for (key in listOf("image_name_first", "image_name_second")) {
            val name = PrefsHelper.getString(activity, key)
            // A missing or empty name is skipped, so a single page fills the row alone.
            if (name.isNullOrEmpty()) continue
            val image = ImageView(activity)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.setImageBitmap(activity.getImageBitmap(name, imageType(name)))
            // Width 0 with weight 1 shares the width evenly: two images take half each.
            zoom.addView(image, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        zoom.setOnClickListener { decor.removeView(zoom) }
        // Back closes the zoom and goes no further, so the activity stays open.
        zoom.isFocusableInTouchMode = true
        zoom.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) decor.removeView(zoom)
            // Back is consumed on both down and up, but only up removes the overlay.
            keyCode == KeyEvent.KEYCODE_BACK
        }
        decor.addView(zoom, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The key listener sees keys only once the overlay has focus.
        zoom.requestFocus()
        return true
    }

    // The type of the album entry holding the name; a spread when no entry does.
    private fun imageType(name: String): String {
        // Entries are (left name, right name, type); the first entry in which either name matches
        // gives its index 2.
        return activity.albumImagesMap.values.firstOrNull { it[0] == name || it[1] == name }?.get(2)
            ?: ImageTypes.spreadImageType.toString()
    }
}
