/*
 * Holds one HTTP exchange as a flat row with its request target, headers, sizes, timing and
 * attempt; status, both blobs and error may be null.
 */
package com.dralevo.aparte.core.audit.db

data class HttpSince(
    val at: Long,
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
