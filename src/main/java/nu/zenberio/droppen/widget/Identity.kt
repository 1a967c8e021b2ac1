/*
 * Reads the key from the same file and entry that WidgetLager writes, and returns null when none
 * is saved.
 */
package nu.zenberio.droppen.widget

import android.content.Context

/** Nyckeln som appen sparat. */
internal object Identity {
    private const val PREFS = "droppen"
    private const val NYCKEL = "nyckel"

    fun key(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(NYCKEL, null)
}
