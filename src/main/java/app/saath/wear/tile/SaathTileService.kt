/*
 * Serves a Wear OS tile that shows the linked pass, or a prompt to link one when there is none.
 * Each tile request reads the current PassState from PassRepository and may start a background
 * refresh. The layout is then built from the state read before that refresh. A successful refresh
 * asks the system to request the tile again, and only that later request renders the new data. One
 * coroutine scope runs both the request futures and the refresh jobs, and onDestroy cancels it.
 */
package app.saath.wear.tile

import android.content.Context
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService
import app.saath.wear.MainActivity
import app.saath.wear.R
import app.saath.wear.data.PassRepository
import app.saath.wear.data.PassState
import app.saath.wear.data.PublicPass
import app.saath.wear.data.RefreshResult
import app.saath.wear.ui.Palette
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch

/**
 * Glanceable tile for the linked pass: name, blood group, allergies and policy number.
 * Tap opens the app.
 */
class SaathTileService : TileService() {

    /**
     * SupervisorJob keeps a failed refresh job from cancelling the scope, so later tile requests
     * can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The tile is built from the state captured here, not from the refresh's result, so fresh data
     * shows only on the next request.
     */
    override fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> = scope.future {
        val repo = PassRepository(applicationContext)
        val state = repo.current()
        refreshIfStale(repo, state)
        TileBuilders.Tile.Builder()
            .setResourcesVersion(RES_VERSION)
            .setFreshnessIntervalMillis(FRESHNESS_MS)
            .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(layout(applicationContext, state.pass)))
            .build()
    }

    /**
     * The tile uses no image resources, so the response carries only the version.
     */
    override fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources> =
        Futures.immediateFuture(ResourceBuilders.Resources.Builder().setVersion(RES_VERSION).build())

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    /** Best-effort refresh in the background; asks for a tile update when it succeeds. */
    private fun refreshIfStale(repo: PassRepository, state: PassState) {
        // Unlinked and demo passes never hit the network.
        if (!state.linked || state.token == PassRepository.DEMO_TOKEN) return
        // A missing fetch time counts as epoch zero, so the pass is always treated as stale.
        // Example: a fetch 4 minutes ago gives 240,000 ms, which is under 600,000 ms, so nothing
        // happens.
        val fetched = state.fetchedAtMillis ?: 0L
        if (System.currentTimeMillis() - fetched < STALE_MS) return
        // The job is not awaited, so the tile future completes without waiting on the network.
        scope.launch {
            // Any result other than Ok leaves the current tile as it is, with no retry until the
            // next stale read.
            if (repo.refresh() == RefreshResult.Ok) {
                TileService.getUpdater(applicationContext).requestUpdate(SaathTileService::class.java)
            }
        }
    }

    companion object {
        /**
         * Both the tile and its resources response send this value, so the two stay paired.
         */
        const val RES_VERSION = "1"
        /**
         * 900,000 ms. This is longer than STALE_MS, so a periodic re-request after this interval
         * always finds a non-demo linked pass stale.
         */
        const val FRESHNESS_MS = 15 * 60_000L
        // Fetch at most once per 10 min on tile reads.
        private const val STALE_MS = 10 * 60_000L

        /**
         * Text is clipped to the given line count with an ellipsis. The default weight is bold,
         * and medium is used otherwise.
         */
        private fun text(s: String, size: Float, color: Int, bold: Boolean = true, lines: Int = 1): LayoutElementBuilders.Text =
            LayoutElementBuilders.Text.Builder().setText(s).setMaxLines(lines)
                .setOverflow(LayoutElementBuilders.TEXT_OVERFLOW_ELLIPSIZE)
                .setFontStyle(
                    LayoutElementBuilders.FontStyle.Builder()
                        .setSize(DimensionBuilders.sp(size)).setColor(ColorBuilders.argb(color))
                        .setWeight(if (bold) LayoutElementBuilders.FONT_WEIGHT_BOLD else LayoutElementBuilders.FONT_WEIGHT_MEDIUM)
                        .build(),
                )
                .build()

        private fun spacer(h: Float): LayoutElementBuilders.Spacer =
            LayoutElementBuilders.Spacer.Builder().setHeight(DimensionBuilders.dp(h)).build()

        /**
         * A null pass renders the unlinked title and a two-line hint. Otherwise the tile shows
         * name, blood group, allergies and an optional policy number.
         */
        fun layout(context: Context, pass: PublicPass?): LayoutElementBuilders.LayoutElement {
            // The click launches MainActivity within this app's own package.
            val openApp = ModifiersBuilders.Clickable.Builder().setId("open")
                .setOnClick(
                    ActionBuilders.LaunchAction.Builder().setAndroidActivity(
                        ActionBuilders.AndroidActivity.Builder()
                            .setPackageName(context.packageName)
                            .setClassName(MainActivity::class.java.name)
                            .build(),
                    ).build(),
                ).build()

            val view = LayoutElementBuilders.Column.Builder().setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
            view.addContent(text(context.getString(R.string.tile_title).uppercase(), 12f, Palette.INK_2))

            if (pass == null) {
                view.addContent(spacer(6f))
                view.addContent(text(context.getString(R.string.tile_unlinked_title), 20f, Palette.INK))
                view.addContent(text(context.getString(R.string.tile_unlinked_hint), 14f, Palette.INK_2, bold = false, lines = 2))
            } else {
                view.addContent(text(pass.name, 16f, Palette.INK))
                // A missing blood group shows a dash. Its colour comes from the pass's paint value
                // through Palette.
                view.addContent(text(pass.bloodGroup ?: "—", 40f, Palette.paint(pass.paint)))
                // With no allergies recorded, the none-recorded string fills the format argument.
                view.addContent(text(context.getString(R.string.tile_allergies, pass.allergies ?: context.getString(R.string.none_recorded)), 14f, Palette.TURMERIC, lines = 1))
                // The policy row is left out entirely when there is no number.
                pass.policyNumber?.let { view.addContent(text(it, 12f, Palette.INK_2, bold = false)) }
            }

            // The full-size box makes the whole tile one tap target with 24 dp padding. Its
            // content description mirrors the visible text, passing an empty string for a missing
            // blood group.
            return LayoutElementBuilders.Box.Builder()
                .setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand())
                .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
                .setVerticalAlignment(LayoutElementBuilders.VERTICAL_ALIGN_CENTER)
                .setModifiers(
                    ModifiersBuilders.Modifiers.Builder().setClickable(openApp)
                        .setPadding(ModifiersBuilders.Padding.Builder().setAll(DimensionBuilders.dp(24f)).build())
                        .setSemantics(
                            ModifiersBuilders.Semantics.Builder().setContentDescription(
                                if (pass == null) context.getString(R.string.tile_unlinked_title)
                                else context.getString(
                                    R.string.tile_cd, pass.name, pass.bloodGroup ?: "", pass.allergies ?: context.getString(R.string.none_recorded),
                                ),
                            ).build(),
                        )
                        .build(),
                )
                .addContent(view.build())
                .build()
        }
    }
}
