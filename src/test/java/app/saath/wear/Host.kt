/*
 * Everything here goes through the Compose root found in the view tree. Its semantics owner
 * answers texts, nodes and clicks, and measureAndLayoutForTest takes the place of the draw pass.
 * resetComposeDispatcher has to run before a test composes anything, and settle is what every wait
 * and click relies on.
 */
package app.saath.wear

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.tiles.TileService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// The host's part under Robolectric, shared by the tests and the start command: run the main
// looper, read what the Compose screen shows, tap it, and read a built tile back.

/**
 * Robolectric gives each test a new Choreographer, while Compose keeps the first one in its static
 * main dispatcher: hand that dispatcher the current one, with nothing left scheduled on the old.
 */
fun resetComposeDispatcher() {
    // The dispatcher is one static for the whole process, found through its
    // ContinuationInterceptor key.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    // Clearing both flags stops the dispatcher from treating a dispatch as already queued on the
    // old Choreographer, which would keep it from scheduling on the new one.
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
}

/** Changes the app's own store ("saath_pass") as the phone's setup, or time, would. */
@Suppress("UNCHECKED_CAST")
fun editStore(context: Context, change: (MutablePreferences) -> Unit) = runBlocking {
    // Kotlin exposes the top-level store property of PassRepository.kt as the static
    // getStore(Context) on PassRepositoryKt. isAccessible lets the call through whatever its
    // visibility.
    val store = Class.forName("app.saath.wear.data.PassRepositoryKt")
        .getDeclaredMethod("getStore", Context::class.java).apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>
    // edit applies the change as one transaction, and runBlocking waits for it to finish, so the
    // next read sees the change.
    store.edit(change)
}

/**
 * Runs frames and posted work (network threads included) until [done] holds or [millis] pass. No
 * surface draws here, so the Compose layout passes that a draw would run are run directly.
 */
fun Activity.settle(millis: Long = 5_000, done: () -> Boolean = { false }): Boolean {
    // The deadline uses the wall clock, because network calls run on real threads that looper time
    // does not advance.
    val end = System.nanoTime() + millis * 1_000_000
    while (System.nanoTime() < end) {
        // Advances the looper by one 16 ms frame and runs whatever falls due, Choreographer frame
        // callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        root().measureAndLayoutForTest()
        if (done()) return true
        // The short sleep gives network threads real time to finish and post their results.
        Thread.sleep(5)
    }
    return false
}

private fun Activity.root(): RootForTest {
    fun find(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Takes the first RootForTest in a depth-first walk from the decor view. The !! fails if no
    // Compose content has been set.
    return find(window.decorView)!!
}

/** The merged semantics nodes on screen, as a screen reader groups them. */
fun Activity.nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

private fun SemanticsNode.texts() =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text and content description on screen, in tree order. */
fun Activity.texts(): List<String> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { it.texts() }

/** The clickable node that shows [label]. */
fun Activity.node(label: String): SemanticsNode =
    nodes().first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }

fun Activity.click(label: String) {
    // Calls the onClick semantics action, the handler a tap reaches, then gives the result 300 ms
    // to settle.
    node(label).config[SemanticsActions.OnClick].action!!.invoke()
    settle(300)
}

/** What the window shows, drawn into a bitmap (under GraphicsMode NATIVE). */
fun Activity.screenshot(): Bitmap = window.decorView.let { v ->
    Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}

/** How many tile updates the app has asked for. */
fun tileUpdates(app: Application) = shadowOf(app).broadcastIntents.count { it.action == TileService.ACTION_REQUEST_UPDATE }

/** The texts of a built tile layout, depth first. */
fun tileTexts(e: LayoutElementBuilders.LayoutElement): List<String> = when (e) {
    is LayoutElementBuilders.Text -> listOf(e.text)
    is LayoutElementBuilders.Column -> e.contents.flatMap(::tileTexts)
    is LayoutElementBuilders.Box -> e.contents.flatMap(::tileTexts)
    else -> emptyList()
}
