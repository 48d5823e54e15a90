/*
 * Draws the album's sheets on a plain Canvas and turns them with horizontal drags. Its state is
 * the current index, the view mode and the margins, and every setter invalidates the view. onDraw
 * fills a fresh CurlPage from the PageProvider for each face it shows, so the provider must set
 * the texture or colour every time it is asked. Size changes go to the observer, and a touch down
 * reports which half was pressed before the release decides whether the index moves.
 */
package `in`.pellevia.pellevia_flutter.utils.curl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import curl.CurlPage

/**
 * Stand-in for the page-curl renderer, which is not rebuilt: a flat view drawing the sheets on a Canvas, without any curl
 * animation. The current index is the sheet lying on the right: in view mode 2 the left page shows the back (side 2) of sheet
 * index - 1 and the right page the front (side 1) of sheet index; in mode 1 the front of sheet index, or the back of the last
 * sheet when index is the page count. The sheets are asked of the PageProvider on every draw, so images that arrive later show.
 */
class CurlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface PageProvider {
        fun getPageCount(): Int
        fun updatePage(page: CurlPage, width: Int, height: Int, index: Int)
        fun onPageSideChanged(pageSide: String?)
    }

    interface SizeChangedObserver {
        fun onSizeChanged(w: Int, h: Int)
    }

    private var pageProvider: PageProvider? = null
    private var sizeChangedObserver: SizeChangedObserver? = null
    /**
     * setCurrentIndex keeps this within 0 to the page count; a value equal to the count means past
     * the last sheet.
     */
    private var currentIndex = 0
    private var viewMode = 1
    private val margins = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var downX = 0f

    fun setPageProvider(provider: PageProvider) {
        pageProvider = provider
        invalidate()
    }

    /** The observer hears the size at once when the view has one already, as a renderer's surface reports it. */
    fun setSizeChangedObserver(observer: SizeChangedObserver) {
        sizeChangedObserver = observer
        // Width is 0 before the first layout, so the observer then waits for onSizeChanged.
        if (width > 0) observer.onSizeChanged(width, height)
    }

    fun setCurrentIndex(index: Int) {
        // With 5 sheets, 7 becomes 5 and -1 becomes 0; with no provider set, any index becomes 0.
        currentIndex = index.coerceIn(0, pageCount())
        invalidate()
    }

    fun getCurrentIndex(): Int = currentIndex

    fun setViewMode(mode: Int) {
        viewMode = mode
        invalidate()
    }

    /** Margins as fractions of the view's width (left, right) and height (top, bottom). */
    fun setMargins(left: Float, top: Float, right: Float, bottom: Float) {
        margins.set(left, top, right, bottom)
        invalidate()
    }

    /**
     * Nothing to pause or resume, since drawing happens only in onDraw.
     */
    fun onPause() {}

    fun onResume() {}

    private fun pageCount(): Int = pageProvider?.getPageCount() ?: 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeChangedObserver?.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Margins are fractions of the size: a width of 1000 with left and right margins of 0.1
        // gives an area from 100 to 900.
        val area = RectF(
            width * margins.left, height * margins.top,
            width * (1 - margins.right), height * (1 - margins.bottom)
        )
        // An area this small is skipped; a width of at least 2 px leaves each half of a spread at
        // least 1 px wide.
        if (area.width() < 2 || area.height() < 1) return
        if (viewMode == 2) {
            val middle = area.centerX()
            // At index 0 the left page stays empty because drawFace ignores index -1; at the page
            // count the right page stays empty.
            drawFace(canvas, RectF(area.left, area.top, middle, area.bottom), currentIndex - 1, CurlPage.SIDE_BACK)
            drawFace(canvas, RectF(middle, area.top, area.right, area.bottom), currentIndex, CurlPage.SIDE_FRONT)
        } else if (currentIndex < pageCount()) {
            drawFace(canvas, area, currentIndex, CurlPage.SIDE_FRONT)
        } else {
            drawFace(canvas, area, currentIndex - 1, CurlPage.SIDE_BACK)
        }
    }

    /** Draws one face of a sheet; the back arrives mirrored (as a curl shows it from behind), so it is mirrored back. */
    private fun drawFace(canvas: Canvas, rect: RectF, index: Int, side: Int) {
        val provider = pageProvider ?: return
        if (index < 0 || index >= provider.getPageCount()) return
        // A new page is made on each draw, so nothing from a previous draw carries over.
        val page = CurlPage()
        provider.updatePage(page, rect.width().toInt(), rect.height().toInt(), index)
        val front = side == CurlPage.SIDE_FRONT
        val texture = if (front) page.frontTexture else page.backTexture
        canvas.save()
        if (!front) canvas.scale(-1f, 1f, rect.centerX(), rect.centerY())
        if (texture != null) {
            canvas.drawBitmap(texture, null, rect, paint)
        } else {
            paint.color = if (front) page.frontColor else page.backColor
            canvas.drawRect(rect, paint)
        }
        canvas.restore()
    }

    /**
     * A drag right to left turns one sheet forward, left to right one sheet back. The side a drag starts on is reported:
     * "0" the right half, "1" the left half (x beyond the view's width, as synthetic drags in parent coordinates give, is right).
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                pageProvider?.onPageSideChanged(if (downX >= width / 2f) "0" else "1")
            }
            MotionEvent.ACTION_MOVE -> invalidate()
            MotionEvent.ACTION_UP -> {
                // A drag must pass a quarter of the width: on a 1000 px view, 800 to 500 (dx -300)
                // turns forward, while 800 to 600 does nothing.
                val dx = event.x - downX
                if (dx < -width / 4f) setCurrentIndex(currentIndex + 1)
                else if (dx > width / 4f) setCurrentIndex(currentIndex - 1)
            }
        }
        // Returning true for every event keeps the following moves and the release coming to this
        // view.
        return true
    }
}
