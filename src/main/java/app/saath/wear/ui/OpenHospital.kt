package app.saath.wear.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.saath.wear.data.PassState

/**
 * Hand the hospital URL to the phone, then show the screen it returns,
 * or the main screen when it returns none.
 */
suspend fun openHospital(context: Context, state: PassState, screen: MutableState<Screen>) {
    val url = state.hospitalUrl
    // When the phone returns no screen, fall back to Main, so navigation always happens.
    val next = openHospitalOnPhone(context, url) ?: Screen.Main
    screen.value = next
}
