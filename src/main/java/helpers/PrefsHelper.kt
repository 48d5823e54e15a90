/*
 * Reads and writes typed values in one private preferences file, which is opened by name on each
 * call. Writes use apply, so they are stored in the background, while a read made right after
 * still sees the new value.
 */
package helpers

import android.content.Context
import android.content.SharedPreferences

/** The app's shared preferences. */
object PrefsHelper {
    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("album_prefs", Context.MODE_PRIVATE)
    }

    /** 0 when the key is unset. */
    fun getInt(context: Context, key: String): Int {
        return prefs(context).getInt(key, 0)
    }

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * The caller's default is returned when the key is unset.
     */
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return prefs(context).getBoolean(key, defaultValue)
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Null when the key is unset.
     */
    fun getString(context: Context, key: String): String? {
        return prefs(context).getString(key, null)
    }

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }
}
