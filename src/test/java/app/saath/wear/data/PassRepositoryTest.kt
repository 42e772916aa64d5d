/*
 * Exercises PassRepository directly against a local Provider. link stores a token and a base,
 * refresh fetches and reports a RefreshResult, and current reads the stored state back. Each test
 * begins unlinked.
 */
package app.saath.wear.data

import app.saath.wear.BuildConfig
import app.saath.wear.Provider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Linking and refreshing: each outcome of a refresh, and what it leaves in the store. */
@RunWith(RobolectricTestRunner::class)
class PassRepositoryTest {
    private val repo get() = PassRepository(RuntimeEnvironment.getApplication())
    private val provider = Provider()

    @Before fun clear() = runBlocking { repo.unlink() }

    @After fun stop() = provider.close()

    @Test
    fun refreshCachesA200AndKeepsTheCacheOnEachFailure() = runBlocking {
        // The provider matches on the decoded path, so the route key keeps the space. The stored
        // pass URL percent-encodes it as t%201.
        provider.routes["/api/pass/t 1"] = { 200 to """{"name":"Asha"}""" }
        repo.link("t 1", provider.base)
        assertEquals(RefreshResult.Ok, repo.refresh())
        val cached = repo.current()
        assertEquals("Asha", cached.pass?.name)
        assertEquals("${provider.base}/p/t%201", cached.passUrl)

        // Each failure below leaves the cached pass untouched, which is checked once at the end.
        // Bad JSON, an HTTP error, a 404 and a refused connection each map to their own result.
        provider.routes["/api/pass/t 1"] = { 200 to "[]" }
        assertEquals(RefreshResult.Failed("JSONException"), repo.refresh())
        provider.routes["/api/pass/t 1"] = { 503 to "" }
        assertEquals(RefreshResult.Failed("HTTP 503"), repo.refresh())
        provider.routes.clear()
        // With no routes the provider answers 404, the one failure reported as NotFound.
        assertEquals(RefreshResult.NotFound, repo.refresh())
        provider.close()
        assertEquals(RefreshResult.Failed("ConnectException"), repo.refresh())
        assertEquals(cached, repo.current())
    }

    @Test
    fun refreshNeedsALinkAndNeverFetchesTheDemo() = runBlocking {
        assertEquals(RefreshResult.Failed("not linked"), repo.refresh())
        // The demo token needs no base and falls back to the build's default. Its pass is specimen
        // data and is never fetched.
        repo.link(PassRepository.DEMO_TOKEN, null)
        assertEquals(RefreshResult.Ok, repo.refresh())
        val demo = repo.current()
        assertTrue(demo.pass!!.specimen)
        assertEquals(BuildConfig.DEFAULT_BASE_URL, demo.base)
        assertTrue(provider.hits.isEmpty())
    }

    @Test
    fun linkingANewTokenDropsTheOldPass() = runBlocking {
        provider.routes["/api/pass/t1"] = { 200 to """{"name":"Asha"}""" }
        repo.link("t1", provider.base)
        repo.refresh()
        // Relinking clears both the pass and its fetch time, so the old pass is not shown under
        // the new token.
        repo.link("t2", provider.base)
        val s = repo.current()
        assertEquals("t2", s.token)
        assertNull(s.pass)
        assertNull(s.fetchedAtMillis)
    }
}
