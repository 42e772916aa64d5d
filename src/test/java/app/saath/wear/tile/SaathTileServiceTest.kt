/*
 * Requests tiles from SaathTileService as the tile host would and reads the built layout back with
 * tileTexts. Each test first prepares the store through PassRepository and a local Provider. The
 * tests expect the root to be a Box whose modifiers carry the click action and the spoken
 * description. Backdating fetched_at controls freshness, showing when the service serves the
 * cached pass and when it refreshes in the background and asks for an update.
 */
package app.saath.wear.tile

import android.os.Looper
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import app.saath.wear.MainActivity
import app.saath.wear.Provider
import app.saath.wear.R
import app.saath.wear.data.PassRepository
import app.saath.wear.data.RefreshResult
import app.saath.wear.editStore
import app.saath.wear.tileTexts
import app.saath.wear.tileUpdates
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tile, as the Tile host asks SaathTileService for it. */
@RunWith(RobolectricTestRunner::class)
class SaathTileServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = PassRepository(app)
    private val provider = Provider()

    @Before fun clear() = runBlocking { repo.unlink() }

    @After fun stop() = provider.close()

    /**
     * setupService creates the service. onTileRequest returns a future, and get waits for it.
     */
    private fun tile(): TileBuilders.Tile =
        Robolectric.setupService(SaathTileService::class.java).onTileRequest(RequestBuilders.TileRequest.Builder().build()).get()

    /**
     * Throws a cast error if the root layout is not a Box.
     */
    private val TileBuilders.Tile.box get() = tileTimeline!!.layout as LayoutElementBuilders.Box

    /**
     * Links and refreshes once, so the tile reads a cached pass fetched just now.
     */
    private fun linkServed(json: String) = runBlocking {
        provider.routes["/api/pass/t1"] = { 200 to json }
        repo.link("t1", provider.base)
        assertEquals(RefreshResult.Ok, repo.refresh())
    }

    @Test
    fun unlinkedTileAsksToLinkAndOpensTheApp() {
        val tile = tile()
        assertEquals(listOf("SAATH", "Not linked", app.getString(R.string.tile_unlinked_hint)), tileTexts(tile.box))
        assertEquals("Not linked", tile.box.modifiers!!.semantics!!.contentDescription)
        val open = (tile.box.modifiers!!.clickable!!.onClick as ActionBuilders.LaunchAction).androidActivity!!
        assertEquals(app.packageName to MainActivity::class.java.name, open.packageName to open.className)
        // The tile and the resources request must report the same resources version, 1.
        assertEquals("1", tile.resourcesVersion)
        val resources = Robolectric.setupService(SaathTileService::class.java)
            .onTileResourcesRequest(RequestBuilders.ResourcesRequest.Builder().build()).get()
        assertEquals("1", resources.version)
    }

    @Test
    fun linkedTileShowsNameBloodGroupAllergiesAndPolicy() {
        linkServed("""{"name":"Asha Verma","bloodGroup":"O-","allergies":"Peanuts","policyNumber":"EMH-1","paint":"teal"}""")
        val tile = tile()
        assertEquals(listOf("SAATH", "Asha Verma", "O-", "Allergies: Peanuts", "EMH-1"), tileTexts(tile.box))
        assertEquals(app.getString(R.string.tile_cd, "Asha Verma", "O-", "Peanuts"), tile.box.modifiers!!.semantics!!.contentDescription)
        // The one fetch came from linkServed, so a just-fetched pass is served from the store.
        assertEquals(1, provider.count("/api/pass/t1")) // fresh: no refresh

        linkServed("""{"name":"Mohan Pillai"}""")
        // With no blood group the tile shows a dash, and with no allergies it shows None recorded.
        // With no policy number that line is left out.
        assertEquals(listOf("SAATH", "Mohan Pillai", "—", "Allergies: None recorded"), tileTexts(tile().box))
    }

    @Test
    fun staleTileIsRefreshedInTheBackgroundThenUpdated() {
        linkServed("""{"name":"Asha Verma"}""")
        provider.routes["/api/pass/t1"] = { 200 to """{"name":"Asha V."}""" }
        // Eleven minutes old, which this test treats as stale.
        editStore(app) { it[longPreferencesKey("fetched_at")] = System.currentTimeMillis() - 11 * 60_000 }
        // The first request still returns the cached name, while the refresh runs in the
        // background.
        assertEquals("Asha Verma", tileTexts(tile().box)[1])
        val end = System.currentTimeMillis() + 5_000
        // Pumps the main looper for up to 5 s until the service asks for a tile update, which it
        // does once the refresh lands.
        while (tileUpdates(app) == 0 && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, tileUpdates(app))
        assertEquals("Asha V.", tileTexts(tile().box)[1])
    }

    @Test
    fun demoTileIsNeverRefreshed() = runBlocking {
        // Even with a reachable provider and a fetch time of 0, the demo pass comes from the
        // store.
        repo.link(PassRepository.DEMO_TOKEN, provider.base)
        editStore(app) { it[longPreferencesKey("fetched_at")] = 0L }
        assertEquals("Ravi Menon", tileTexts(tile().box)[1])
        // Gives any background refresh time to reach the provider before the hit log is checked.
        Thread.sleep(300)
        assertTrue(provider.hits.isEmpty())
    }
}
