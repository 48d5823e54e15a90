package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File

object EncryptAndDecryptFiles {
    fun setKey(key: String) {
        TODO()
    }

    fun decryptBitmaps(file: File, context: Context, imageType: Int): List<Bitmap> {
        TODO()
    }

    fun decryptBitmap(file: File, context: Context): Bitmap {
        TODO()
    }
}
