/*
 * Flat audit row for one AI call: timestamp and event id, call settings, outcome, duration, token
 * counts, cost, prompt and meeting links, redactions, injections, characters sent and response
 * blob.
 */
package com.dralevo.aparte.core.audit.db

/**
 * Token counts and cost_micros are nullable, so a missing value stays distinct from zero.
 */
data class AiSince(
    val at: Long,
    val event_id: Long,
    val `function`: String,
    val title: String,
    val trigger: String,
    val setting: String?,
    val provider: String,
    val connection: String,
    val model: String,
    val effort: String?,
    val format: String,
    val status: String,
    val error: String?,
    val duration_ms: Long,
    val input_tokens: Long?,
    val output_tokens: Long?,
    val cache_read_tokens: Long?,
    val cache_write_tokens: Long?,
    val cost_micros: Long?,
    val prompt_id: String?,
    val prompt_version: String?,
    val meeting_id: Long?,
    val redactions: String,
    val injections: String,
    val chars_sent: Long,
    val response_blob: String?,
)
