package app.saath.wear.data

import android.net.Uri

/**
 * What the tile and the screens render: the link token, the server base and the last
 * fetched pass.
 */
data class PassState(
    val token: String?,
    val base: String,
    val pass: PublicPass?,
    /** Millis when [pass] was fetched. */
    val fetchedAtMillis: Long?,
) {
    /**
     * True whenever a token is stored, even if no pass has been fetched yet.
     */
    val linked: Boolean get() = token != null
    /** The page for this pass. Null when nothing is linked. */
    val passUrl: String? get() = token?.let { "$base/p/${Uri.encode(it)}" }
    /** The hospital page on the same server. */
    val hospitalUrl: String get() = "$base/hospital"
}
