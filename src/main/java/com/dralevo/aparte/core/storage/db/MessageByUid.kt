/*
 * Holds one stored message: its anchor, skill and version, model, text, optional JSON, status,
 * error and token counts, plus code, title, uid, meeting_uid and meeting_status.
 */
package com.dralevo.aparte.core.storage.db

/**
 * As a data class, equality, hashing and copy cover every column. The nullable fields may be
 * absent.
 */
data class MessageByUid(
    val id: Long,
    val meeting_id: Long,
    val anchor_ms: Long,
    val skill_id: String,
    val skill_version: Long,
    val question: String?,
    val connection_id: Long?,
    val provider_label: String,
    val model: String,
    val content_text: String,
    val content_json: String?,
    val status: String,
    val error: String?,
    val input_tokens: Long?,
    val output_tokens: Long?,
    val created_at: Long,
    val code: Long,
    val title: String?,
    val uid: String?,
    val meeting_uid: String?,
    val meeting_status: String,
)
