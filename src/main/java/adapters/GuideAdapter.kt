package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import listeners.ImageCallback
import java.util.ArrayList
import java.util.LinkedHashMap

class GuideAdapter(
    private val context: Context,
    private val albumImagesMap: LinkedHashMap<String, ArrayList<String>>
) : RecyclerView.Adapter<GuideAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setListener(listener: ImageCallback) { TODO() }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { TODO() }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) { TODO() }
    override fun getItemCount(): Int { TODO() }
}
