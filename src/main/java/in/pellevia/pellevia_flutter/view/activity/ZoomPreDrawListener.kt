package `in`.pellevia.pellevia_flutter.view.activity

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import database.ImageTypes
import helpers.PrefsHelper

/**
 * Fab2's zoom: on the curl view's next pre-draw it removes itself and shows the spread on screen
 * (the names updatePage keeps under "image_name_first" and "image_name_second") side by side in a
 * full-screen dialog, closed by a tap or back.
 */
class ZoomPreDrawListener(private val activity: CurlActivity) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        activity.curl.viewTreeObserver.removeOnPreDrawListener(this)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER
        row.setBackgroundColor(Color.BLACK)
        for (key in listOf("image_name_first", "image_name_second")) {
            val name = PrefsHelper.getString(activity, key)
            if (name.isNullOrEmpty()) continue
            val image = ImageView(activity)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.setImageBitmap(activity.getImageBitmap(name, imageType(name)))
            row.addView(image, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        row.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(row)
        dialog.show()
        return true
    }

    // The type of the album entry holding the name; a spread when no entry does.
    private fun imageType(name: String): String {
        return activity.albumImagesMap.values.firstOrNull { it[0] == name || it[1] == name }?.get(2)
            ?: ImageTypes.spreadImageType.toString()
    }
}
