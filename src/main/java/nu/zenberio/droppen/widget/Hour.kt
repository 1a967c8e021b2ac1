package nu.zenberio.droppen.widget

/**
 * En timme: tidpunkt, nederbörd i mm och snö i cm.
 */
data class Hour(
    val at: String,
    val mm: Double,
    val snowCm: Double,
)
