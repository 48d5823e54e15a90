/*
 * Two calls from the slider: one reports a tap, the other fetches a bitmap.
 */
package listeners

import android.graphics.Bitmap
import java.util.ArrayList

/** What the thumbnail slider asks of the viewer. */
interface ImageCallback {
    /** A thumbnail was tapped: its position and its entry (left name, right name, image type). */
    fun onImageSelected(position: Int, imageList: ArrayList<String>)

    /**
     * imageType arrives as a string, such as an entry's third item.
     */
    fun getImageBitmap(imageName: String, imageType: String): Bitmap
}
