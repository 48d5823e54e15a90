/*
 * Names the preference key for the music-stopped setting.
 */
package constants

/** Keys of the shared preferences. */
object PrefKeys {
    const val musicStoppedKey = "music_stopped"
}
