/*
 * Keeps the key, the last cached answer with its fetch time, and an adopt flag in the private
 * SharedPreferences file "droppen". Every write uses apply(), so the call returns before the data
 * reaches disk. state() reads all four values and may write the flag, while the other methods each
 * change one part.
 */
package nu.zenberio.droppen

import android.content.Context
import android.content.SharedPreferences

/**
 * Den delade lagringen mellan appen och widgeten.
 */
class WidgetLager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class State(
        val key: String?,
        val cached: String?,
        val fetchedAt: Long?,
        val adopt: Boolean
    )

    fun state(): State {
        val key = prefs.getString(KEY, null)
        val cached = prefs.getString(KEY_CACHE, null)
        // Presence is checked separately so that a stored 0 comes back as 0 and a missing time
        // comes back as null.
        val fetchedAt = if (prefs.contains(KEY_FETCHED)) prefs.getLong(KEY_FETCHED, 0L) else null
        // Ett sparat svar utan nyckel: markera att den gamla listan ska tas över.
        val adopt = if (key == null && cached != null) {
            prefs.edit().putBoolean(KEY_ADOPT, true).apply()
            true
        } else {
            // Otherwise the stored flag is returned, or false if it was never written; once set,
            // it stays true until adopted() clears it, even after a key is saved.
            prefs.getBoolean(KEY_ADOPT, false)
        }
        return State(key, cached, fetchedAt, adopt)
    }

    fun setKey(key: String) {
        // A mismatch throws IllegalArgumentException, which the plugin turns into a rejection; for
        // example, a 15-character key fails, while 16 letters, digits, _ or - pass.
        require(NYCKELFORM.matches(key)) { "Ogiltig nyckel" }
        prefs.edit().putString(KEY, key).apply()
    }

    fun setCache(json: String, fetchedAt: Long) {
        prefs.edit().putString(KEY_CACHE, json).putLong(KEY_FETCHED, fetchedAt).apply()
    }

    fun adopted() {
        prefs.edit().putBoolean(KEY_ADOPT, false).apply()
    }

    fun clearCache() {
        // The answer and its time are removed together, so state() returns null for both; the key
        // and the adopt flag are left as they are.
        prefs.edit().remove(KEY_CACHE).remove(KEY_FETCHED).apply()
    }

    companion object {
        const val PREFS = "droppen"
        const val KEY = "nyckel"
        const val KEY_CACHE = "senaste_svar"
        const val KEY_FETCHED = "hamtad"
        const val KEY_ADOPT = "ta_over_gamla_listan"

        private val NYCKELFORM = Regex("^[A-Za-z0-9_-]{16,64}$")
    }
}
