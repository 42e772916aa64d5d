package app.saath.wear.data

/**
 * The society's intimation policy. `null` means that lead time isn't
 * configured.
 */
data class Intimation(
    val emergencyWithinHours: Int?,
    val plannedBeforeDays: Int?,
)
