/*
 * Turns stored, encrypted album images back into bitmaps, using a key that the app sets once it
 * receives it. decryptBitmaps calls decryptBitmap and then returns its result, splits it in two
 * for spreads, or swaps in white placeholders on any failure. Callers therefore always get one or
 * two bitmaps.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import database.ImageTypes
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the album's stored images: AES/CBC/PKCS5Padding with the key SHA-256(album key), the file
 * being a 16-byte IV followed by the ciphertext.
 */
object EncryptAndDecryptFiles {
    /**
     * Empty until setKey is called; the key is read on every decrypt, so a later setKey applies
     * from the next decrypt on.
     */
    private var key: String = ""

    /** The album key the Flutter side hands with showCurlAlbum. */
    fun setKey(key: String) {
        this.key = key
    }

    /**
     * A spread gives its left half then its right half, anything else one bitmap. A file not on the
     * device yet, or not decryptable with the key held (none handed yet), gives white 320x426
     * placeholders instead.
     */
    fun decryptBitmaps(file: File, context: Context, imageType: Int): List<Bitmap> {
        val count = if (imageType == ImageTypes.spreadImageType) 2 else 1
        val bitmap = try {
            decryptBitmap(file, context)
        } catch (e: Exception) {
            return List(count) { blankBitmap() }
        }
        if (count == 1) return listOf(bitmap)
        // An odd width gives the extra column to the right half: width 1001 splits into 500 and
        // 501.
        val half = bitmap.width / 2
        return listOf(
            Bitmap.createBitmap(bitmap, 0, 0, half, bitmap.height),
            Bitmap.createBitmap(bitmap, half, 0, bitmap.width - half, bitmap.height)
        )
    }

    fun decryptBitmap(file: File, context: Context): Bitmap {
        val bytes = file.readBytes()
        // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(bytes, 0, 16))
        // A file shorter than 16 bytes, or one with bad padding, throws here.
        val plain = cipher.doFinal(bytes, 16, bytes.size - 16)
        return BitmapFactory.decodeByteArray(plain, 0, plain.size)
    }

    private fun blankBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        return bitmap
    }
}
