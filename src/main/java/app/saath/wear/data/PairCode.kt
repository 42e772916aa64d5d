package app.saath.wear.data

/** A pairing code from the provider, with the secret that polls it and the link that approves it. */
data class PairCode(
    val code: String,
    val secret: String,
    /** The page the phone opens to approve this code; the pairing QR holds it. */
    val url: String,
    val expiresAtMillis: Long,
    val pollMillis: Long,
) {
    /** The code as shown on the pairing screen, in two groups of three. */
    val display: String get() = code.chunked(3).joinToString(" ")
}
