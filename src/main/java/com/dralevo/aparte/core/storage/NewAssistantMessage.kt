/*
 * Holds the values that describe one new assistant message for a meeting, including its anchor,
 * skill and model.
 */
package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * Only code and title have defaults (false and null); question and connectionId are nullable but
 * must still be passed.
 */
data class NewAssistantMessage(
    val meetingId: MeetingId,
    val anchorMs: Long,
    val skillId: String,
    val skillVersion: Int,
    val question: String?,
    val connectionId: Long?,
    val providerLabel: String,
    val model: String,
    val createdAtEpochMs: Long,
    val code: Boolean = false,
    val title: String? = null,
)
