/*
 * Holds one meeting record as an immutable value: its timing, language, status, consent details,
 * context, type and prep text, with nullable fields for values that may be absent.
 */
package com.dralevo.aparte.core.storage.db

/**
 * As a data class, meetings with equal fields compare equal and can be copied with single fields
 * changed.
 */
data class Meeting(
    val id: Long,
    val title: String?,
    val started_at: Long,
    val ended_at: Long?,
    val duration_ms: Long?,
    val language: String,
    val status: String,
    val speaker_count: Long?,
    val consent_status: String?,
    val consent_request_seq: Long?,
    val consent_response_seqs: String?,
    val consent_reason: String?,
    val consent_model: String?,
    val consent_manual: Long,
    val consent_checked_at: Long?,
    val context: String?,
    val end_reason: String?,
    val type_id: String?,
    val prep: String?,
    val uid: String?
)
