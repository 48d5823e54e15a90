package `in`.pellevia.pellevia_flutter.utils.curl

import android.content.Context
import android.util.AttributeSet
import android.view.View
import curl.CurlPage

class CurlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface PageProvider {
        fun getPageCount(): Int
        fun updatePage(page: CurlPage, width: Int, height: Int, index: Int)
        fun onPageSideChanged(albumSide: String?)
    }

    interface SizeChangedObserver {
        fun onSizeChanged(w: Int, h: Int)
    }

    fun setPageProvider(provider: PageProvider) { TODO() }
    fun setSizeChangedObserver(observer: SizeChangedObserver) { TODO() }
    fun setCurrentIndex(index: Int) { TODO() }
    fun getCurrentIndex(): Int { TODO() }
    fun setViewMode(mode: Int) { TODO() }
    fun setMargins(left: Float, top: Float, right: Float, bottom: Float) { TODO() }
    fun onPause() { TODO() }
    fun onResume() { TODO() }
}
