package app.saath.wear

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.wear.tiles.TileService
import app.saath.wear.data.PassRepository
import app.saath.wear.tile.SaathTileService
import app.saath.wear.ui.SaathApp
import app.saath.wear.ui.SaathTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val repo by lazy { PassRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start. After recreation the saved state is non-null and the stored
        // intent must not link the same token again.
        if (savedInstanceState == null) {
            handleLink(intent)
        }
        setContent { SaathTheme { SaathApp(repo) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Detach the link from the Activity so a recreation
        // doesn't replay the deep link.
        setIntent(Intent(this, MainActivity::class.java))
        handleLink(intent)
    }

    // The pairing deep link: saath://pass/<token>?base=<provider>. The token
    // is handed straight to the repository.
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "saath" || uri.host != "pass") return
        // A token that tokenFrom rejects ends the link silently.
        val token = PassRepository.tokenFrom(uri.lastPathSegment) ?: return
        val base = PassRepository.baseFrom(uri.getQueryParameter("base"))
        // Runs in lifecycleScope, so linking and the tile refresh are cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch {
            repo.link(token, base)
            // Refresh the tile once a pass is linked.
            TileService.getUpdater(applicationContext)
                .requestUpdate(SaathTileService::class.java)
        }
    }
}
