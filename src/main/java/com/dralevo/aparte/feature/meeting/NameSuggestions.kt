package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.NameSuggestion

/** Name guesses keyed by person index, with the naming status and the reject and dismiss callbacks. */
class NameSuggestions(
    val byPerson: Map<Int, NameSuggestion> = emptyMap(),
    val status: NamingStatus? = null,
    val onReject: (person: Int) -> Unit = {},
    val onDismiss: () -> Unit = {},
)
