package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.NameSuggestion

/** The screen's naming flow, bundled. */
data class NameSuggestionState(
    val byPerson: Map<Int, NameSuggestion> = emptyMap(),
    val status: NamingStatus? = null,
    /** Whether the naming controls are available. */
    val available: Boolean = false,
)
