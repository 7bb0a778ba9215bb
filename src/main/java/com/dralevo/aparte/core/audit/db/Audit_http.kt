/*
 * Record of one HTTP exchange, linked to an audit event through event_id.
 */
package com.dralevo.aparte.core.audit.db

data class Audit_http(
    val event_id: Long,
    val method: String,
    val scheme: String,
    val host: String,
    val path: String,
    val query: String,
    val purpose: String,
    val request_headers: String,
    val response_headers: String,
    val status: Long?,
    val request_blob: String?,
    val response_blob: String?,
    val request_bytes: Long,
    val response_bytes: Long,
    val duration_ms: Long,
    val error: String?,
    val attempt: Long,
    val direction: String,
)
