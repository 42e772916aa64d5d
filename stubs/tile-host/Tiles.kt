// Stand-in for androidx.wear.tiles, which no registry here serves: only the members that this app
// calls. The Tile host (the watch's system UI) is not rebuilt; requestUpdate sends the broadcast
// by which a host would learn that a tile wants to be fetched again.
package androidx.wear.tiles

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {

    abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

    abstract fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources>

    /** The host's binding is not rebuilt. */
    override fun onBind(intent: Intent?): IBinder? = null

    class TileUpdater(private val context: Context) {
        fun requestUpdate(tileService: Class<out TileService>) {
            context.sendBroadcast(
                Intent(ACTION_REQUEST_UPDATE).putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(context, tileService)),
            )
        }
    }

    companion object {
        const val ACTION_REQUEST_UPDATE = "androidx.wear.tiles.action.REQUEST_UPDATE"

        @JvmStatic
        fun getUpdater(context: Context): TileUpdater = TileUpdater(context.applicationContext ?: context)
    }
}

object RequestBuilders {
    /**
     * Carries no fields, unlike the library's TileRequest, which holds the device configuration
     * and tile id sent by the host.
     */
    class TileRequest private constructor() {
        class Builder { fun build() = TileRequest() }
    }

    /**
     * Carries no fields, unlike the library's ResourcesRequest, which holds the requested version
     * and resource ids.
     */
    class ResourcesRequest private constructor() {
        class Builder { fun build() = ResourcesRequest() }
    }
}

object TileBuilders {
    class Tile(val resourcesVersion: String, val freshnessIntervalMillis: Long, val tileTimeline: TimelineBuilders.Timeline?) {
        class Builder {
            private var resourcesVersion = ""
            private var freshnessIntervalMillis = 0L
            private var tileTimeline: TimelineBuilders.Timeline? = null
            fun setResourcesVersion(version: String) = apply { resourcesVersion = version }
            fun setFreshnessIntervalMillis(millis: Long) = apply { freshnessIntervalMillis = millis }
            fun setTileTimeline(timeline: TimelineBuilders.Timeline) = apply { tileTimeline = timeline }
            fun build() = Tile(resourcesVersion, freshnessIntervalMillis, tileTimeline)
        }
    }
}
