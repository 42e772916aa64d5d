package app.saath.wear.ui

import android.content.Context
import androidx.wear.tiles.TileService
import app.saath.wear.data.PassRepository
import app.saath.wear.tile.SaathTileService

/** Link the demo pass and refresh the tile. No navigation; callers stay on screen. */
suspend fun linkDemoPass(repo: PassRepository, context: Context) {
    // Passes a null base, unlike linkPass, which uses the state's base.
    repo.link(PassRepository.DEMO_TOKEN, null)
    // If link throws, no tile refresh is requested.
    TileService.getUpdater(context).requestUpdate(SaathTileService::class.java)
}
