package app.saath.wear.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The code-entry pairing protocol: plain JSON over HTTP.
 */
object LinkApi {

    /** Connect and read timeout. */
    internal const val TIMEOUT_MS = 8_000

    /** Ask the provider for a fresh pairing code. Null on any failure. */
    suspend fun requestCode(base: String, now: Long = System.currentTimeMillis()): PairCode? =
        withContext(Dispatchers.IO) {
            // Exceptions from post or parseCode, and a non-200 response, all end up as null.
            runCatching { post("$base/api/watch/codes", "{}") }
                .mapCatching { body -> parseCode(body ?: error("http"), base, now) }
                .getOrNull()
        }

    /**
     * One poll of the pairing status.
     */
    suspend fun poll(base: String, code: PairCode): PollResult = withContext(Dispatchers.IO) {
        try {
            val body = post(
                "$base/api/watch/poll",
                JSONObject().put("code", code.code).put("secret", code.secret).toString(),
            ) ?: return@withContext PollResult.Failed("http")
            parsePoll(body)
        } catch (e: Exception) {
            // The failure reason is the exception class name, for example
            // "SocketTimeoutException".
            PollResult.Failed(e.javaClass.simpleName)
        }
    }

    // -- Parsers: straight off the wire into the stored/terminal types ----

    internal fun parseCode(body: String, base: String, now: Long): PairCode? {
        val o = JSONObject(body)
        // The code must be exactly 6 characters and the secret at least 20, or the whole response
        // is rejected.
        val code = o.optString("code").takeIf { it.length == 6 } ?: return null
        val secret = o.optString("secret").takeIf { it.length >= 20 } ?: return null
        // Clamps: don't trust the wire with our clock or our rate budget.
        val ttl = o.optLong("ttlSeconds", 600).coerceIn(60, 3600)
        // A pollSeconds of 1 becomes 2, giving an interval of 2000 ms.
        val poll = o.optLong("pollSeconds", 4).coerceIn(2, 30)
        val link = o.optString("url").let {
            // Without an http(s) scheme, the link is rebuilt from base and code.
            if (it.startsWith("https://") || it.startsWith("http://")) it
            else "$base/link-watch?code=$code"
        }
        return PairCode(code, secret, link, now + ttl * 1000, poll * 1000)
    }

    internal fun parsePoll(body: String): PollResult {
        val o = JSONObject(body)
        return when (o.optString("status")) {
            "waiting" -> PollResult.Waiting
            "linked" -> {
                // A "linked" status carrying a rejected token counts as Expired, not Failed.
                val token = PassRepository.tokenFrom(o.optString("token"))
                    ?: return PollResult.Expired
                PollResult.Linked(token, o.optString("name"))
            }
            // Any other status: the code is dead.
            else -> PollResult.Expired
        }
    }

    // -- The one http call everything above builds on ---------------------

    /** POST JSON, return the body on 200, null otherwise. Never throws past
     *  [requestCode]/[poll], which classify; [parseCode]/[parsePoll] may. */
    private fun post(url: String, json: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        try {
            conn.outputStream.use { it.write(json.toByteArray()) }
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            return if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
