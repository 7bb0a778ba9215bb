/*
 * Immutable record whose generated equality, hashing, toString and copy all cover the nineteen
 * constructor fields.
 */
package com.dralevo.aparte.core.storage.db

/**
 * Eight fields are nullable, so callers must handle an absent question, error, token counts, title
 * or uid.
 */
data class Assistant_message(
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
    val uid: String?
)
