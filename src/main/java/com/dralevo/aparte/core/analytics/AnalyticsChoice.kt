package com.dralevo.aparte.core.analytics

/**
 * The user's analytics choice. DENIED is kept as a real answer, distinct
 * from UNASKED.
 */
enum class AnalyticsChoice {
    UNASKED,
    ALLOWED,
    DENIED;

    /**
     * Choices are saved by name, so renaming an entry makes earlier saved choices read as UNASKED.
     */
    companion object {
        /** Parses a saved name, falling back to [UNASKED] when unknown or missing. */
        fun of(saved: String?): AnalyticsChoice =
            entries.firstOrNull { it.name == saved } ?: UNASKED
    }
}
