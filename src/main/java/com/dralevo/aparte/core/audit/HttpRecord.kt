package com.dralevo.aparte.core.audit

/**
 * One HTTP exchange to record.
 */
data class HttpRecord(
    val method: String,
    val scheme: String,
    val host: String,
    val path: String,
    val query: String,
    /** Why this exchange happened — the audit-log heading. */
    val purpose: String,
    val requestHeaders: List<Pair<String, String>>,
    val responseHeaders: List<Pair<String, String>>,
    val status: Int?,
    val requestBody: String?,
    val responseBody: String?,
    val requestBytes: Long,
    val responseBytes: Long,
    val durationMs: Long,
    val error: String?,
    /** send attempt number for this logical request (1 = first, 2+ = retries). */
    val attempt: Int = 1,
    val direction: Direction = Direction.OUTGOING,
)
