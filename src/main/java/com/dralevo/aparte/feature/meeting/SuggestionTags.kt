package com.dralevo.aparte.feature.meeting

// Test tags for the name-suggestion UI.

object SuggestionTags {
    /**
     * Tags for UI tests to find these elements; keep values stable.
     */
    const val CHIP = "name-suggestion"
    const val BANNER = "name-suggestion-banner"
    const val ACCEPT_ALL = "name-suggestion-accept-all"
}
