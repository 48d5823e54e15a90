/*
 * Fetches one file named in the database and stores it where the album reads its images. The
 * file's row gives the url and extension. The bytes stream into a download file under the cache,
 * then are copied over any older copy in the album folder. Only after that is the row marked
 * downloaded, so a failed fetch leaves it unmarked. Any error is thrown to the caller.
 */
package download

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import database.DbHelper
import helpers.CacheManager
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import java.net.URL

class DownloadHelper(private val context: Context) {
    /**
     * Downloads the named file from its url into the download folder, moves it to the album folder
     * and marks it downloaded. Gives back its file name (name and extension) and the decrypted image.
     */
    @SuppressLint("Range")
    fun download(name: String): Pair<String, Bitmap> {
        val database = DbHelper.getOrCreateInstance(context)
        val cursor = database.queryFile(name)
        cursor.moveToFirst()
        val url = cursor.getString(cursor.getColumnIndex("url"))
        // The extension column is appended exactly as stored, with nothing put in between.
        val fileName = name + cursor.getString(cursor.getColumnIndex("extension"))
        cursor.close()
        val downloadFile = CacheManager.getDownloadFile(context, fileName)
        URL(url).openStream().use { input -> downloadFile.outputStream().use { input.copyTo(it) } }
        val imageFile = CacheManager.getImageFile(context, fileName)
        downloadFile.copyTo(imageFile, true)
        downloadFile.delete()
        database.setFileDownloaded(1, name)
        // The images worker may run before showCurlAlbum hands the key: the image is then a placeholder.
        return Pair(fileName, EncryptAndDecryptFiles.decryptBitmaps(imageFile, context, 1)[0])
    }
}
