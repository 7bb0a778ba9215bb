/*
 * Describes one stored chat exchange as a serializable record: a required request, plus an
 * optional reply, error, lists and flags.
 */
package com.dralevo.aparte.core.storage

import kotlinx.serialization.Serializable

/**
 * Only request must be present when decoding; any missing field falls back to its default of an
 * empty list, null or false.
 */
@Serializable
data class SavedChatEntry(
    val request: String,
    val files: List<String> = emptyList(),
    val reply: String? = null,
    val error: String? = null,
    val problems: List<String> = emptyList(),
    val changed: Boolean = false,
    val undone: Boolean = false,
    val model: String? = null,
    val citations: List<SavedCitation> = emptyList(),
    val actions: List<SavedAction> = emptyList(),
    val key: String? = null,
)
