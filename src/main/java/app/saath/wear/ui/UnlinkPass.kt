package app.saath.wear.ui

import android.content.Context
import androidx.wear.tiles.TileService
import app.saath.wear.data.PassRepository
import app.saath.wear.tile.SaathTileService

/** Unlink the pass and refresh the tile. No navigation; callers stay on screen. */
suspend fun unlinkPass(repo: PassRepository, context: Context) {
    repo.unlink()
    // Requested only after unlink returns, so the tile sees the removal.
    TileService.getUpdater(context).requestUpdate(SaathTileService::class.java)
}
