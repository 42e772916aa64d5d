package app.saath.wear.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.wear.tiles.TileService
import app.saath.wear.data.PassRepository
import app.saath.wear.data.PassState
import app.saath.wear.tile.SaathTileService

/**
 * Link the pass against the state's base, ask the platform to refresh the tile,
 * then return to the main screen.
 */
suspend fun linkPass(
    passToken: String,
    repo: PassRepository,
    state: PassState,
    context: Context,
    screen: MutableState<Screen>,
) {
    // If link throws, the tile refresh and the return to Main below never run.
    repo.link(passToken, state.base)
    // Requested only after link returns, so the tile reads the newly linked pass.
    TileService.getUpdater(context).requestUpdate(SaathTileService::class.java)
    screen.value = Screen.Main
}
