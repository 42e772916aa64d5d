/*
 * Drives the whole app under Robolectric, through plain launches and deep-link intents, against a
 * local Provider HTTP server. It checks what the screen, the store, the tile update broadcasts and
 * the provider's hit log show. Each test starts from an unlinked store, with the Compose
 * dispatcher rebound to that test's Choreographer. Every launched activity is recorded so that
 * stop can tear it down before the server closes. Screens are read and tapped only through
 * semantics texts, so the assertions follow the visible labels.
 */
package app.saath.wear

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.saath.wear.data.PassRepository
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One short test a job of the app, through MainActivity as the system starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w300dp-h1600dp")
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val provider = Provider()
    private val passJson =
        """{"name":" Leela Rao ","mark":"L","paint":"leaf","bloodGroup":"A+","allergies":"Latex","conditions":"Epilepsy",
           "medicines":"Levetiracetam 500 mg","insurer":"Example Assure (fictional)","policyNumber":"EA-2026-1",
           "memberIdOnPolicy":"EA-1-01","tpa":{"name":"Desk","phone":"+91 98-765 43210"},"insurerHelpline":"1800-1"}"""

    /**
     * The dispatcher must point at the new Choreographer before anything composes. Unlink empties
     * the store of whatever the previous test linked.
     */
    @Before fun clear() {
        resetComposeDispatcher()
        runBlocking { PassRepository(app).unlink() }
    }

    /**
     * Holds every controller that launch creates, so stop can pause, stop and destroy them all.
     * One test may launch twice.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After fun stop() {
        // Destroys each launched activity, then drains the main looper so the work they posted
        // runs here and not in the next test.
        launched.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        provider.close()
    }

    private fun launch(link: String? = null): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        // Only a given link turns the intent into ACTION_VIEW with data, the form the system uses
        // to deliver a deep link. Without a link it is a plain launch.
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        // setup() takes the activity from create through resume and makes it visible, as a normal
        // start would.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
    }

    /**
     * Polls with settle until every expected string is on screen. On failure, the message lists
     * what was shown instead.
     */
    private fun Activity.await(vararg shown: String, millis: Long = 5_000) =
        assertTrue("expected ${shown.toList()} on ${texts()}", settle(millis) { texts().containsAll(shown.toList()) })

    private fun linked(token: String = "t1", json: String = passJson): MainActivity {
        // The pass is served under its token before launch, because the deep link fetches at once.
        // The link's base query carries the provider's address.
        provider.routes["/api/pass/$token"] = { 200 to json }
        return launch("saath://pass/$token?base=${provider.base}").get().apply { await("Leela Rao") }
    }

    @Test
    fun startsUnlinkedOnTheLinkScreen() {
        launch().get().await("Link your pass", app.getString(R.string.link_steps), "Link with phone", "Try the demo")
    }

    @Test
    fun demoLinkShowsTheSpecimenPass() {
        val a = launch().get().apply { await("Try the demo") }
        a.click("Try the demo")
        a.await("Ravi Menon", "B+", "Penicillin", "Demo data")
        assertEquals(2, tileUpdates(app)) // one for the link, one for its refresh
        // The demo pass comes without any request reaching the provider.
        assertTrue(provider.hits.isEmpty())
    }

    @Test
    fun deepLinkFetchesAndShowsThePass() {
        val a = linked()
        assertEquals(1, provider.count("/api/pass/t1"))
        // The base from the link's query is stored next to the token, so later refreshes go to the
        // same provider.
        assertEquals(provider.base, runBlocking { PassRepository(app).current().base })
        assertTrue(a.settle(1_000) { tileUpdates(app) == 2 }) // one for the link, one for the successful refresh
    }

    @Test
    fun deepLinkToAnUnknownPassSaysTheLinkIsInvalid() {
        // No route exists for this token, so the provider answers 404 with an empty object. The
        // app shows that as an invalid link.
        launch("saath://pass/gone?base=${provider.base}").get().await("This link is no longer valid")
    }

    @Test
    fun deepLinkToAnUnreachableServerSaysSo() {
        // Closing the server at once leaves a port where nothing listens, so the connection is
        // refused.
        val dead = Provider().also { it.close() }
        launch("saath://pass/t1?base=${dead.base}").get().await(app.getString(R.string.cant_reach))
    }

    @Test
    fun deepLinkWithARejectedTokenIsIgnored() {
        // 201 characters is one more than the 200 that tokenFrom accepts, so the link is dropped
        // and the store stays unlinked.
        launch("saath://pass/${"x".repeat(201)}?base=${provider.base}").get().await("Link your pass")
        assertNull(runBlocking { PassRepository(app).current().token })
    }

    @Test
    fun deepLinkWhileRunningLinksTheSameWay() {
        provider.routes["/api/pass/t2"] = { 200 to passJson }
        val c = launch().apply { get().await("Link your pass") }
        // newIntent hands the link to the activity that is already running.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("saath://pass/t2?base=${provider.base}")))
        c.get().await("Leela Rao")
    }

    @Test
    fun passScreenShowsThePass() {
        val a = linked()
        a.await(
            "L", "Leela Rao", "A+", "Latex", "Example Assure (fictional)", "EA-2026-1", "EA-1-01", "Epilepsy",
            "Levetiracetam 500 mg", app.getString(R.string.updated, "0 minutes ago"),
        )
        assertTrue(a.texts().contains(app.getString(R.string.cd_blood, "A+")))
    }

    private fun MainActivity.age(millis: Long) {
        // Backdates the stored fetch time by millis. For example, 120000 makes the pass two
        // minutes old, which the freshness line then shows.
        editStore(this) { it[longPreferencesKey("fetched_at")] = System.currentTimeMillis() - millis }
        settle(200)
    }

    @Test
    fun freshnessSaysOfflineCopyOrLinkInvalidWhenARefreshFails() {
        linked()
        val c = launched.last()
        // A 500 is a failed refresh: the cached pass stays and is labelled an offline copy.
        // Removing the route next makes the provider answer 404, shown as an invalid link while
        // the cached pass stays on screen.
        provider.routes["/api/pass/t1"] = { 500 to "" }
        c.get().age(120_000)
        // Pause then resume prompts a refresh, because the pass was just aged past a minute.
        c.pause().resume()
        c.get().await("Leela Rao", app.getString(R.string.offline_copy, "2 minutes ago"))
        provider.routes.remove("/api/pass/t1")
        c.pause().resume()
        c.get().await("Leela Rao", "This link is no longer valid")
    }

    @Test
    fun refreshesOnANewTokenAndOnResumeWhenTheDataIsOverAMinuteOld() {
        linked()
        val c = launched.last()
        // A resume right after linking must not fetch again: the data is seconds old, so the count
        // stays at the one fetch the link made.
        c.pause().resume()
        c.get().settle(500)
        assertEquals(1, provider.count("/api/pass/t1"))
        // 61 seconds is just over the one-minute limit, so the next resume fetches a second time.
        c.get().age(61_000)
        c.pause().resume()
        assertTrue(c.get().settle { provider.count("/api/pass/t1") == 2 })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun showQrShowsThePassPageAndBackReturns() {
        val a = linked()
        a.click("Show QR")
        a.await(app.getString(R.string.cd_qr, "Leela Rao"), "Leela Rao", app.getString(R.string.show_qr_hint))
        val shot = a.screenshot()
        // getPixels fills ARGB ints row by row, the layout that RGBLuminanceSource reads.
        // HybridBinarizer turns them into black and white for the reader.
        val px = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, px))))
        // The QR holds the pass page: the base, then /p/, then the token.
        assertEquals("${provider.base}/p/t1", read.text)
        a.onBackPressedDispatcher.onBackPressed()
        a.await("Latex")
    }

    @Test
    fun callClaimsDialsTheCleanedNumberOrIsDisabled() {
        val a = linked()
        a.click("Call claims")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The TPA phone, with its spaces and dashes removed and the plus sign kept.
        assertEquals("tel:+919876543210", dial.data.toString())

        // An empty TPA phone and a blank helpline leave no claims number, so the button shows but
        // is disabled. A new token makes the app fetch the changed JSON.
        val none = linked("t3", passJson.replace("+91 98-765 43210", "").replace("1800-1", " "))
        assertTrue(SemanticsProperties.Disabled in none.node("Call claims").config)
    }

    @Test
    fun hospitalModeShowsTheUrlWhenNoPhoneAnswers() {
        val a = linked()
        a.click("Hospital mode")
        // With no phone answering, the screen falls back to the provider's hospital URL.
        a.await("Hospital mode", app.getString(R.string.hospital_no_phone), "${provider.base}/hospital")
    }

    @Test
    fun unlinkClearsTheStoreAndReturnsToTheLinkScreen() {
        val a = linked()
        a.click("Unlink")
        a.await("Link your pass")
        assertNull(runBlocking { PassRepository(app).current().token })
        // Three tile update requests: one for the link, one for the refresh, one for the unlink.
        assertEquals(3, tileUpdates(app))
    }

    /** From the unlinked screen, with the provider stored as the app's base, as the phone's setup leaves it. */
    private fun pair(): MainActivity {
        // Pairing asks the stored base for a code, so the base must point at the provider before
        // launch.
        editStore(app) { it[stringPreferencesKey("base")] = provider.base }
        return launch().get().apply { await("Link with phone"); click("Link with phone") }
    }

    /**
     * ttlSeconds 60 and pollSeconds 2 sit at the lower clamps parseCode applies. The code
     * therefore lasts a minute and is polled every two seconds.
     */
    private val code = """{"code":"K7P2QX","secret":"s3cr3t-s3cr3t-s3cr3t-1","ttlSeconds":60,"pollSeconds":2}"""

    @Test
    fun pairingShowsACodeAndLinksTheApprovedPass() {
        var approved = false
        provider.routes["/api/watch/codes"] = { 200 to code }
        provider.routes["/api/watch/poll"] = {
            200 to if (approved) """{"status":"linked","token":"t1","name":"Leela Rao"}""" else """{"status":"waiting"}"""
        }
        provider.routes["/api/pass/t1"] = { 200 to passJson }
        val a = pair()
        // Reads the keep-screen-on flag live. KeepScreenBright sets it while the pairing screen is
        // composed and clears it when the screen leaves.
        val flags = { a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // The shown address is the base without its scheme, plus /watch. The code appears in its
        // grouped display form.
        a.await("${provider.base.substringAfter("://")}/watch", "K7P 2QX", "Waiting for your phone…", app.getString(R.string.cd_pair_qr, "K7P 2QX"))
        assertTrue(flags() != 0)
        // The spoken description spaces every character, so a screen reader reads the code one
        // letter at a time.
        assertTrue(a.texts().contains(app.getString(R.string.cd_pair_code, "K 7 P 2 Q X")))
        // From the next poll on, the provider answers linked, so the app stores the token and
        // fetches that pass.
        approved = true
        a.await("Leela Rao")
        assertTrue(a.settle(1_000) { tileUpdates(app) == 2 }) // one for the link, one for its refresh
        // The flag is gone once the pairing screen has left composition.
        assertEquals(0, flags())
        assertFalse(a.texts().contains("Waiting for your phone…"))
    }

    @Test
    fun pairingUnreachableOffersTryAgain() {
        // A 500 from the codes endpoint makes requestCode return null, which the screen shows as
        // unreachable with a retry.
        provider.routes["/api/watch/codes"] = { 500 to "" }
        val a = pair()
        a.await(app.getString(R.string.cant_reach), "Try again")
        provider.routes["/api/watch/codes"] = { 200 to code }
        provider.routes["/api/watch/poll"] = { 200 to """{"status":"waiting"}""" }
        a.click("Try again")
        a.await("K7P 2QX", "Waiting for your phone…")
        // One request failed, and Try again made the second.
        assertEquals(2, provider.count("/api/watch/codes"))
    }

    @Test
    fun pairingShowsTheOfflineHintAfterThreeFailedPolls() {
        var polls = 0
        provider.routes["/api/watch/codes"] = { 200 to code }
        // The first poll succeeds and every later one fails. Three failures at 2 s apart take
        // about 6 s, so the 15 s wait leaves room.
        provider.routes["/api/watch/poll"] = { if (++polls == 1) 200 to """{"status":"waiting"}""" else 500 to "" }
        val a = pair()
        a.await("K7P 2QX", "Offline, still trying", millis = 15_000) // polls are 2 s apart
    }

    @Test
    fun pairingOffersANewCodeWhenTheCodesAreUsedUp() {
        provider.routes["/api/watch/codes"] = { 200 to code }
        // Every poll reports expired. The request count of 3 shows the app fetched fresh codes on
        // its own before offering New code, which then asks for a fourth.
        provider.routes["/api/watch/poll"] = { 200 to """{"status":"expired"}""" }
        val a = pair()
        a.await("The code ran out.", "New code", millis = 15_000)
        assertEquals(3, provider.count("/api/watch/codes"))
        a.click("New code")
        assertTrue(a.settle { provider.count("/api/watch/codes") == 4 })
    }
}
