package app.saath.wear.ui

import app.saath.wear.data.PairCode

/** State of the pairing screen. */
sealed interface PairState {
    /**
     * Showing is the only state that carries a code.
     */
    data object Requesting : PairState
    data class Showing(val code: PairCode, val offline: Boolean) : PairState
    data object Expired : PairState
    /** The phone could not be reached. */
    data object Unreachable : PairState
}
