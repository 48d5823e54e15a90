package guide

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View

class GuideBuilder(private val activity: Activity) {
    fun setTitle(title: String): GuideBuilder { TODO() }
    fun setDescription(description: String): GuideBuilder { TODO() }
    fun setAlignment(side: GuideView.GuideSide): GuideBuilder { TODO() }
    fun setBackgroundColor(color: Int): GuideBuilder { TODO() }
    fun setIcon(icon: Drawable): GuideBuilder { TODO() }
    fun setCloseIcon(icon: Drawable): GuideBuilder { TODO() }
    fun setTextColor(color: Int): GuideBuilder { TODO() }
    fun setTargetView(view: View): GuideBuilder { TODO() }
    fun setGuideListener(listener: GuideView.GuideListener): GuideBuilder { TODO() }
}
