package com.dralevo.aparte.feature.recorder

/**
 * Stable `testTag`s on the homepage's ongoing-meeting row.
 */
object OngoingTags {
    /**
     * Tests find the row by this exact string, so renaming it breaks them.
     */
    const val ROW = "ongoing-transcript"
}
