/*
 * Builds one help card step by step, then shows it. Each setter stores a value and returns the
 * builder for chaining. show creates a GuideView from the stored values, adds it over the
 * activity's content and places it beside the target. The target must be set before show, because
 * placement reads it at each layout; every other value has a default.
 */
package guide

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Collects one help card's content and target; [show] lays it over the activity. */
class GuideBuilder(private val activity: Activity) {
    private var title = ""
    private var description: String? = null
    private var side = GuideView.GuideSide.RIGHT
    private var backgroundColor = Color.WHITE
    private var icon: Drawable? = null
    private var closeIcon: Drawable? = null
    private var textColor = Color.BLACK
    /**
     * Showing the card without calling setTargetView throws at its first layout pass.
     */
    private lateinit var targetView: View
    private var listener: GuideView.GuideListener? = null

    fun setTitle(title: String): GuideBuilder {
        this.title = title
        return this
    }

    fun setDescription(description: String): GuideBuilder {
        this.description = description
        return this
    }

    fun setAlignment(side: GuideView.GuideSide): GuideBuilder {
        this.side = side
        return this
    }

    fun setBackgroundColor(color: Int): GuideBuilder {
        backgroundColor = color
        return this
    }

    fun setIcon(icon: Drawable): GuideBuilder {
        this.icon = icon
        return this
    }

    fun setCloseIcon(icon: Drawable): GuideBuilder {
        closeIcon = icon
        return this
    }

    fun setTextColor(color: Int): GuideBuilder {
        textColor = color
        return this
    }

    fun setTargetView(view: View): GuideBuilder {
        targetView = view
        return this
    }

    fun setGuideListener(listener: GuideView.GuideListener): GuideBuilder {
        this.listener = listener
        return this
    }

    /**
     * Adds the card to the activity's content frame, placed beside the target at each layout.
     * Tapping the close icon removes it, tells the listener, then runs [onClosed].
     */
    fun show(onClosed: () -> Unit) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val card = GuideView(activity, title, description, icon, closeIcon, textColor, backgroundColor)
        card.closeView.setOnClickListener {
            content.removeView(card)
            listener?.onDismiss()
            onClosed()
        }
        // Placement runs on every layout, because the card's own size, which is needed to centre
        // it, is known only after it has been measured.
        card.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> card.placeBeside(targetView, side) }
        // 260 dp in pixels, e.g. 520 at density 2.0; the height wraps the content.
        val width = (260 * activity.resources.displayMetrics.density).toInt()
        content.addView(card, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
