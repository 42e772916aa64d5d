package app.saath.wear.data

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.saath.wear.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

// Preferences store for the linked pass on the watch.
private val Context.store: DataStore<Preferences> by preferencesDataStore(name = "saath_pass")

/**
 * Linkage + cache. The watch holds a pass link token and an optional API base.
 * On refresh it GETs {base}/api/pass/{token} and caches the PublicPass JSON.
 */
class PassRepository(private val context: Context) {

    private val kToken = stringPreferencesKey("token")
    private val kBase = stringPreferencesKey("base")
    private val kJson = stringPreferencesKey("pass_json")
    private val kAt = longPreferencesKey("fetched_at")

    val state: Flow<PassState> = context.store.data.map { it.toState() }

    suspend fun current(): PassState = state.first()

    /** Link a token. If base is null, the default base is used. */
    suspend fun link(token: String, base: String?) {
        context.store.edit {
            it[kToken] = token
            if (base != null) it[kBase] = base else it.remove(kBase)
            it.remove(kJson); it.remove(kAt)
            // DEMO link: pre-seed a bundled specimen pass so nothing needs to be fetched.
            if (token == DEMO_TOKEN) {
                it[kJson] = """{"name":"Ravi Menon","mark":"R1","paint":"vermilion","bloodGroup":"B+","allergies":"Penicillin","conditions":"Type 2 diabetes","medicines":"Metformin 500 mg","emergencyContact":"Kiran (son) +91 90000 00000","insurer":"Example Health Insurance Co. (fictional)","policyNumber":"EX/HLT/2026/00451873","memberIdOnPolicy":"EXT-77120-01","sumInsured":500000,"tpa":{"name":"Example TPA Services","phone":"1800-000-4321"},"insurerHelpline":"1800-000-1234","intimation":{"emergencyWithinHours":24,"plannedBeforeDays":2},"specimen":true}"""
                it[kAt] = System.currentTimeMillis()
            }
        }
    }

    suspend fun unlink() {
        context.store.edit { it.clear() }
    }

    /** Pull the pass for the linked token. Returns the outcome; failure leaves cache intact. */
    suspend fun refresh(): RefreshResult = withContext(Dispatchers.IO) {
        val s = current()
        val token = s.token ?: return@withContext RefreshResult.Failed("not linked")
        if (token == DEMO_TOKEN) return@withContext RefreshResult.Ok // offline sandbox: nothing to fetch
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("${s.base}/api/pass/${Uri.encode(token)}").openConnection() as HttpURLConnection).apply {
                connectTimeout = LinkApi.TIMEOUT_MS; readTimeout = LinkApi.TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            when (val code = conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    PublicPass.fromJson(body) // validate shape before caching
                    context.store.edit {
                        it[kJson] = body
                        it[kAt] = System.currentTimeMillis()
                    }
                    RefreshResult.Ok
                }
                404 -> RefreshResult.NotFound
                else -> RefreshResult.Failed("HTTP $code")
            }
        } catch (e: Exception) {
            RefreshResult.Failed(e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    private fun Preferences.toState(): PassState {
        val token = this[kToken]
        val base = this[kBase] ?: BuildConfig.DEFAULT_BASE_URL
        val pass = this[kJson]?.let { runCatching { PublicPass.fromJson(it) }.getOrNull() }
        val at = this[kAt]
        return PassState(token, base, pass, at)
    }

    companion object {
        /** Sentinel token for the offline demo pass. */
        const val DEMO_TOKEN = "demo"

        /**
         * Pull the token out of whatever was pasted/tapped: a bare token, or a URL ending
         * in /TOKEN; any query part is dropped.
         */
        fun tokenFrom(raw: String?): String? =
            raw?.trim()
                ?.substringAfterLast('/')
                ?.substringBefore('?')
                ?.takeIf { it.isNotEmpty() && it.length <= 200 }

        /** Accept only http(s) URLs; anything else gives null. */
        fun baseFrom(raw: String?): String? {
            val b = raw?.trim() ?: return null
            return if (b.startsWith("https://") || b.startsWith("http://")) b else null
        }
    }
}
