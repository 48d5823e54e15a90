/*
 * Holds what one sheet shows on each face: a bitmap texture, or a colour used when there is no
 * texture. setColor clears that face's texture so the colour takes effect, while setTexture leaves
 * the colour as it is. reset returns both faces to white with no texture.
 */
package curl

import android.graphics.Bitmap
import android.graphics.Color

/** The two faces of one sheet: side 1 the front, side 2 the back. A face holds a texture or a plain colour. */
class CurlPage {
    var frontTexture: Bitmap? = null
        private set
    var backTexture: Bitmap? = null
        private set
    var frontColor = Color.WHITE
        private set
    var backColor = Color.WHITE
        private set

    fun setTexture(bitmap: Bitmap?, side: Int) {
        // Any side value other than SIDE_FRONT sets the back.
        if (side == SIDE_FRONT) frontTexture = bitmap else backTexture = bitmap
    }

    fun setColor(color: Int, side: Int) {
        if (side == SIDE_FRONT) {
            frontTexture = null
            frontColor = color
        } else {
            backTexture = null
            backColor = color
        }
    }

    fun reset() {
        frontTexture = null
        backTexture = null
        frontColor = Color.WHITE
        backColor = Color.WHITE
    }

    companion object {
        const val SIDE_FRONT = 1
        const val SIDE_BACK = 2
    }
}
