/*
 * Maps a place's kind string to a colour resource for the verdict text; any other string,
 * including an empty one, gives the dry colour.
 */
package nu.zenberio.droppen.widget

import nu.zenberio.droppen.R

/**
 * Omdömestextens färg utifrån platsens slag av nederbörd.
 */
internal object Farger {
    fun tint(kind: String): Int = when (kind) {
        "underkyld" -> R.color.underkyld_ord
        "sno" -> R.color.sno_ord
        "regn" -> R.color.regn_ord
        "slask" -> R.color.slask_ord
        else -> R.color.torr
    }
}
