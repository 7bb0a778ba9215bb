/*
 * Immutable UI state holding replies plus planned and saved flags, defaulting to empty/false.
 */
package com.dralevo.aparte.feature.meeting

data class PrepUiState(
    val planned: Boolean = false,
    val replies: List<PrepReply> = emptyList(),
    val saved: Boolean = false,
)
