package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * One assistant result card as the UI reads it.
 */
data class AssistantMessage(
    val id: Long,
    val meetingId: MeetingId,
    val anchorMs: Long,
    val skillId: String,
    val skillVersion: Int,
    val question: String?,
    val connectionId: Long?,
    val providerLabel: String,
    val model: String,
    val text: String,
    val json: String?,
    val status: AssistantStatus,
    val error: String?,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val createdAtEpochMs: Long,
    /** Whether this is a code result. */
    val code: Boolean = false,
    /** Card title; null = none. */
    val title: String? = null,
)
