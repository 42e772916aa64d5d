/*
 * A single Robolectric test used as a launcher. System properties choose the setup, and results go
 * to standard output and a PNG instead of assertions.
 */
package app.saath.wear

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.wear.tiles.RequestBuilders
import app.saath.wear.tile.SaathTileService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: Robolectric is the host. Optionally stores a provider base (-Dsaath.base) as
 * the app's base preference, launches MainActivity (with the deep link -Dsaath.link in its
 * intent), taps the control that shows -Dsaath.tap, runs it for -Dsaath.seconds printing what the
 * screen shows whenever that changes, writes target/screen.png, then prints the tile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-round-watch-xhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Written before launch, so the activity finds the base on its first start.
        System.getProperty("saath.base")?.let { base -> editStore(app) { it[stringPreferencesKey("base")] = base } }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("saath.link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var shown = emptyList<String>()
        // Prints only when the text list differs from the last one printed, so a steady screen
        // prints once.
        fun show() = activity.texts().let { if (it != shown) { shown = it; println("screen: " + it.joinToString(" | ")) } }
        // The predicate never returns true, so settle runs the full three seconds while show logs
        // each change.
        activity.settle(3_000) { show(); false }
        System.getProperty("saath.tap")?.let { activity.click(it) }
        // saath.seconds defaults to 3. A value that is not a number makes toLong throw.
        activity.settle(1_000L * (System.getProperty("saath.seconds") ?: "3").toLong()) { show(); false }

        val png = activity.screenshot()
        // A relative path, resolved against the working directory. The target folder must already
        // exist.
        File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: target/screen.png")

        // The tile is built from the same store the activity just used, so it reflects any link
        // made during the run.
        val tile = Robolectric.setupService(SaathTileService::class.java)
            .onTileRequest(RequestBuilders.TileRequest.Builder().build()).get()
        println("tile: " + tileTexts(tile.tileTimeline!!.layout).joinToString(" | "))
    }
}
