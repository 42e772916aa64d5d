package app.saath.wear.data

/** Rendering-only: the ticket accent. Unknown values fall back to [Vermilion]. */
enum class Paint {
    Vermilion, Turmeric, Leaf, Indigo, Rose, Teal;

    companion object {
        /**
         * Matches the name ignoring case, and null also yields Vermilion.
         */
        fun parse(s: String?): Paint = entries.firstOrNull { it.name.equals(s, true) } ?: Vermilion
    }
}
