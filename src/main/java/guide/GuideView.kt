/*
 * Builds a help card in code as a horizontal row: a 32 dp icon, then a column with a bold title
 * and an optional description that takes the remaining width, then a 24 dp close icon. The close
 * icon is exposed so the builder can attach the close action. placeBeside positions the card
 * within its parent using window coordinates.
 */
package guide

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A help card: icon, title, description and close icon in the given colours, placed beside a target view. */
@SuppressLint("ViewConstructor")
class GuideView(
    context: Context,
    title: String,
    description: String?,
    icon: Drawable?,
    closeIcon: Drawable?,
    textColor: Int,
    backgroundColor: Int
) : LinearLayout(context) {
    enum class GuideSide { LEFT, RIGHT }

    /** Told when its card is closed. */
    interface GuideListener {
        /**
         * The default does nothing, so implementers override it only when they need to act on
         * dismissal.
         */
        fun onDismiss() {}
    }

    val closeView = ImageView(context)

    init {
        val density = context.resources.displayMetrics.density
        val padding = (8 * density).toInt()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(backgroundColor)
        val iconView = ImageView(context)
        iconView.setImageDrawable(icon)
        addView(iconView, LayoutParams((32 * density).toInt(), (32 * density).toInt()))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.setPadding(padding, 0, padding, 0)
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(textColor)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        texts.addView(titleView)
        if (description != null) {
            val descriptionView = TextView(context)
            descriptionView.text = description
            descriptionView.setTextColor(textColor)
            texts.addView(descriptionView)
        }
        // A width of 0 with weight 1 gives the texts all the width left after the two icons.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        closeView.setImageDrawable(closeIcon)
        addView(closeView, LayoutParams((24 * density).toInt(), (24 * density).toInt()))
    }

    /**
     * Puts the card on the given side of the target, centred on it vertically, kept inside its
     * parent (a button at the screen's edge gets the card over it rather than off screen).
     */
    fun placeBeside(target: View, side: GuideSide) {
        // The card must already be added to a parent View and measured, because its own width and
        // height are used below.
        val parent = parent as View
        val targetAt = IntArray(2)
        val parentAt = IntArray(2)
        target.getLocationInWindow(targetAt)
        parent.getLocationInWindow(parentAt)
        val left = targetAt[0] - parentAt[0]
        // Example: with target left 900, target width 100 and card width 520, RIGHT gives 1000 and
        // LEFT gives 380.
        val x = if (side == GuideSide.LEFT) left - width else left + target.width
        val y = targetAt[1] - parentAt[1] + (target.height - height) / 2
        // Clamped so the card stays within the parent: with parent width 1080, the 1000 above
        // becomes 560. A card wider than its parent ends at 0, because the lower bound is applied
        // last.
        this.x = x.coerceAtMost(parent.width - width).coerceAtLeast(0).toFloat()
        this.y = y.coerceAtMost(parent.height - height).coerceAtLeast(0).toFloat()
    }
}
