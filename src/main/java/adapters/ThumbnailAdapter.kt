/*
 * Shows each album entry of the map as one row of two fixed-size thumbnails, in the map's
 * insertion order, and reports taps. onCreateViewHolder builds the row in code. onBindViewHolder
 * reads the entry at the position and asks the listener for each bitmap. A tap hands the position
 * and entry back to that same listener, so setListener has to be called before the first bind.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import listeners.ImageCallback
import java.util.ArrayList
import java.util.LinkedHashMap

/** The thumbnail slider: one item per album entry, its images side by side; a tap selects the entry. */
class ThumbnailAdapter(
    private val context: Context,
    private val albumImagesMap: LinkedHashMap<String, ArrayList<String>>
) : RecyclerView.Adapter<ThumbnailAdapter.ViewHolder>() {
    class ViewHolder(view: View, val left: ImageView, val right: ImageView) : RecyclerView.ViewHolder(view)

    /**
     * Set only by setListener; binding or tapping before that throws, since a lateinit property is
     * read without a check.
     */
    private lateinit var listener: ImageCallback

    fun setListener(listener: ImageCallback) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context)
        // Sizes are dp scaled by density: at density 2.0 the padding is 8 px and each image is 80
        // x 112 px.
        val padding = (4 * density).toInt()
        row.setPadding(padding, padding, padding, padding)
        val left = ImageView(context)
        val right = ImageView(context)
        for (image in listOf(left, right)) {
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            row.addView(image, LinearLayout.LayoutParams((40 * density).toInt(), (56 * density).toInt()))
        }
        return ViewHolder(row, left, right)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // elementAt walks the values from the start, so position n is the n-th entry inserted.
        // Each entry needs at least three items: the left name, the right name, then the image
        // type.
        val entry = albumImagesMap.values.elementAt(position)
        showImage(holder.left, entry[0], entry[2])
        showImage(holder.right, entry[1], entry[2])
        holder.itemView.setOnClickListener { listener.onImageSelected(position, entry) }
    }

    override fun getItemCount(): Int {
        return albumImagesMap.size
    }

    // An empty name (the blank side of a single page) hides its view.
    private fun showImage(view: ImageView, name: String, imageType: String) {
        if (name.isEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.setImageBitmap(listener.getImageBitmap(name, imageType))
        }
    }
}
