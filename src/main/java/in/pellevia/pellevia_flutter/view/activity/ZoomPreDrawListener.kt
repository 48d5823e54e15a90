package `in`.pellevia.pellevia_flutter.view.activity

import android.view.ViewTreeObserver

class ZoomPreDrawListener(private val activity: CurlActivity) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean { TODO() }
}
