/*
 * The outcomes a pass refresh can report; only Failed carries a reason.
 */
package app.saath.wear.data

/** Result of a refresh. */
sealed interface RefreshResult {
    data object Ok : RefreshResult
    data object NotFound : RefreshResult
    data class Failed(val reason: String) : RefreshResult
}
