/*
 * Resolves a colour resource by its name at run time, in the app's own package; an unknown name
 * resolves to identifier 0.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import androidx.core.content.ContextCompat

/** The viewer's theme colours, looked up by their colour resource's name. */
object ThemeColors {
    fun getColor(context: Context, name: String): Int {
        return ContextCompat.getColor(
            context, context.resources.getIdentifier(name, "color", context.packageName)
        )
    }
}
