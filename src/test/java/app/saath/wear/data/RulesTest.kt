/*
 * A plain JUnit class, run without Robolectric, that checks parsing and validation. LinkApi turns
 * code and poll responses into PairCode and PollResult, and PublicPass.fromJson normalises pass
 * JSON. PassRepository checks incoming tokens and bases, and Paint reads colour names. Only the
 * LinkApi network calls touch a Provider.
 */
package app.saath.wear.data

import app.saath.wear.Provider
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: what comes off the wire, and how it is read. */
class RulesTest {
    /**
     * Twenty characters is the shortest secret that parseCode accepts. The test below rejects
     * nineteen.
     */
    private val secret = "s".repeat(20)

    @Test
    fun parseCodeChecksLengthsClampsTimesAndRebuildsALinkWithoutHttp() {
        // With now at 1000 ms, ttl 5 s is raised to 60 s, giving an expiry of 61000. Poll 1 s is
        // raised to 2000 ms, and the https url is kept as given.
        val code = LinkApi.parseCode("""{"code":"K7P2QX","secret":"$secret","url":"https://p.example/l?c=1","ttlSeconds":5,"pollSeconds":1}""", "http://b", 1_000)!!
        assertEquals(PairCode("K7P2QX", secret, "https://p.example/l?c=1", 1_000 + 60_000, 2_000), code)
        assertEquals("K7P 2QX", code.display)
        // Upper clamps: ttl 99999 s is capped at 3600000 ms and poll 99 s at 30000 ms. A url
        // without http is rebuilt as the base plus /link-watch?code= and the code.
        val high = LinkApi.parseCode("""{"code":"K7P2QX","secret":"$secret","url":"p.example","ttlSeconds":99999,"pollSeconds":99}""", "http://b", 0)!!
        assertEquals(Triple("http://b/link-watch?code=K7P2QX", 3_600_000L, 30_000L), Triple(high.url, high.expiresAtMillis, high.pollMillis))
        // Missing times default to 600 s and 4 s, counted from a now of 0.
        val defaults = LinkApi.parseCode("""{"code":"K7P2QX","secret":"$secret"}""", "http://b", 0)!!
        assertEquals(600_000L to 4_000L, defaults.expiresAtMillis to defaults.pollMillis)
        // A five-character code, or a 19-character secret, makes parseCode return null.
        assertNull(LinkApi.parseCode("""{"code":"K7P2Q","secret":"$secret"}""", "http://b", 0))
        assertNull(LinkApi.parseCode("""{"code":"K7P2QX","secret":"${"s".repeat(19)}"}""", "http://b", 0))
    }

    @Test
    fun parsePollReadsEachStatus() {
        assertEquals(PollResult.Waiting, LinkApi.parsePoll("""{"status":"waiting"}"""))
        // A token given as a URL is reduced to its last path segment.
        assertEquals(PollResult.Linked("t1", "Asha"), LinkApi.parsePoll("""{"status":"linked","token":"https://p/x/t1","name":"Asha"}"""))
        // Linked with an empty token counts as expired, and so does any unknown status.
        assertEquals(PollResult.Expired, LinkApi.parsePoll("""{"status":"linked","token":""}"""))
        assertEquals(PollResult.Expired, LinkApi.parsePoll("""{"status":"gone"}"""))
    }

    @Test
    fun requestCodeAndPollClassifyServerFailures() = runBlocking {
        Provider().use { p ->
            p.routes["/api/watch/codes"] = { 201 to """{"code":"K7P2QX","secret":"$secret"}""" }
            p.routes["/api/watch/poll"] = { 500 to "" }
            assertNull(LinkApi.requestCode(p.base))
            val code = PairCode("K7P2QX", secret, "", 0, 0)
            // Server errors give Failed("http") with no status code. Parse errors and refused
            // connections are named by their exception's simple class name.
            assertEquals(PollResult.Failed("http"), LinkApi.poll(p.base, code))
            p.routes["/api/watch/poll"] = { 200 to "not json" }
            assertEquals(PollResult.Failed("JSONException"), LinkApi.poll(p.base, code))
            p.close()
            assertEquals(PollResult.Failed("ConnectException"), LinkApi.poll(p.base, code))
            assertNull(LinkApi.requestCode(p.base))
        }
    }

    @Test
    fun fromJsonTrimsAndNullsFieldsAndReadsTpaAndIntimation() {
        val pass = PublicPass.fromJson(
            """{"name":"  ","bloodGroup":" B+ ","allergies":null,"conditions":"   ","paint":"LEAF",
               "tpa":{},"intimation":{"emergencyWithinHours":"soon"},"specimen":true}""",
        )
        // A blank name becomes Unknown, a missing mark becomes empty, padded values are trimmed,
        // and null or blank optional fields become null.
        assertEquals(listOf("Unknown", "", "B+", null, null), listOf(pass.name, pass.mark, pass.bloodGroup, pass.allergies, pass.conditions))
        assertEquals(Paint.Leaf, pass.paint)
        // An empty tpa object still gives a Tpa with both fields null. A non-numeric
        // emergencyWithinHours reads as 0.
        assertEquals(Tpa(null, null), pass.tpa)
        assertEquals(Intimation(0, null), pass.intimation)
        assertTrue(pass.specimen)
        val bare = PublicPass.fromJson("""{"name":"Asha","tpa":{"name":" Desk ","phone":" "}}""")
        // The TPA name keeps its padding, while the blank phone becomes null.
        assertEquals(Tpa(" Desk ", null), bare.tpa)
        assertNull(bare.intimation)
        assertFalse(bare.specimen)
        assertTrue(PublicPass.fromJson(PublicPass.SPECIMEN_JSON).specimen)
        // A JSON array at the top level throws JSONException instead of returning a pass.
        assertTrue(runCatching { PublicPass.fromJson("[]") }.exceptionOrNull() is JSONException)
    }

    @Test
    fun claimsPhoneIsTheTpaPhoneElseTheHelpline() {
        fun phone(json: String) = PublicPass.fromJson(json).claimsPhone
        // A non-blank TPA phone wins, a blank one falls through to the helpline, and a blank
        // helpline gives null.
        assertEquals("1800-1", phone("""{"tpa":{"phone":"1800-1"},"insurerHelpline":"1800-2"}"""))
        assertEquals("1800-2", phone("""{"tpa":{"phone":" "},"insurerHelpline":"1800-2"}"""))
        assertNull(phone("""{"insurerHelpline":" "}"""))
    }

    @Test
    fun tokenFromAndBaseFromAcceptOnlyWhatTheyShould() {
        // Surrounding spaces are trimmed, and a URL is reduced to its last path segment without
        // the query.
        assertEquals("t1", PassRepository.tokenFrom(" https://p.example/p/t1?x=1 "))
        assertEquals("t1", PassRepository.tokenFrom("t1"))
        assertNull(PassRepository.tokenFrom("https://p.example/p/"))
        assertNull(PassRepository.tokenFrom(null))
        // 200 characters is the longest token accepted.
        assertEquals(200, PassRepository.tokenFrom("x".repeat(200))?.length)
        assertNull(PassRepository.tokenFrom("x".repeat(201)))
        assertEquals("http://127.0.0.1:8787", PassRepository.baseFrom(" http://127.0.0.1:8787 "))
        assertEquals("https://p.example", PassRepository.baseFrom("https://p.example"))
        // Only http and https bases pass, and null gives null.
        assertNull(PassRepository.baseFrom("ftp://p.example"))
        assertNull(PassRepository.baseFrom(null))
    }

    @Test
    fun paintParsesAnyCaseAndFallsBackToVermilion() {
        assertEquals(Paint.Indigo, Paint.parse("iNdIgO"))
        // Unknown names and null both fall back to Vermilion.
        assertEquals(Paint.Vermilion, Paint.parse("mauve"))
        assertEquals(Paint.Vermilion, Paint.parse(null))
    }
}
