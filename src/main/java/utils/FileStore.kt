/*
 * Names resolve directly under filesDir; saving overwrites, and reading an absent name gives null
 * instead of throwing.
 */
package utils

import android.content.Context
import java.io.File

/** Files the Dart side saves and reads back by name, in the app's files folder. */
object FileStore {
    fun save(context: Context, name: String, data: ByteArray) {
        // Replaces any file of that name.
        File(context.filesDir, name).writeBytes(data)
    }

    /** The file's bytes, or null when there is no such file. */
    fun read(context: Context, name: String): ByteArray? {
        val file = File(context.filesDir, name)
        return if (file.exists()) file.readBytes() else null
    }
}
