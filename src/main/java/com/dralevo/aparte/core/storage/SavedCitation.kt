package com.dralevo.aparte.core.storage

import kotlinx.serialization.Serializable

/** A saved citation: its label, the quoted text and where it came from. */
@Serializable
data class SavedCitation(
    val label: String,
    val quote: String = "",
    val source: SavedChatSource,
)
