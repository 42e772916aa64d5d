/*
 * Closed set of screens the watch UI can show; only HospitalUrl carries data.
 */
package app.saath.wear.ui

sealed interface Screen {
    data object Qr : Screen

    data object Pair : Screen

    data object Main : Screen

    data class HospitalUrl(
        val url: String,
        val reason: String,
    ) : Screen
}
