package app.saath.wear.data

/** Where the link poll stands. */
sealed interface PollResult {
    /**
     * Only this state carries a token, so only approval yields a link.
     */
    data class Linked(val token: String, val name: String) : PollResult
    /** Code still out there, not approved yet. */
    data object Waiting : PollResult
    /** The code is gone. */
    data object Expired : PollResult
    /** Offline, or a server that didn't answer the way we expected. */
    data class Failed(val reason: String) : PollResult
}
