package com.dralevo.aparte.core.audit

/**
 * One recorded HTTP call, flattened to plain values for display.
 */
data class HttpCall(
    val entry: AuditEntry,
    val method: String,
    val scheme: String,
    val host: String,
    val path: String,
    val query: String,
    val purpose: String,
    val requestHeaders: List<Pair<String, String>>,
    val responseHeaders: List<Pair<String, String>>,
    val status: Int?,
    val requestBlob: String?,
    val responseBlob: String?,
    val requestBytes: Long,
    val responseBytes: Long,
    val durationMs: Long,
    val error: String?,
    val attempt: Int,
    val direction: Direction,
)
