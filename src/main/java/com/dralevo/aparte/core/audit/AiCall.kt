package com.dralevo.aparte.core.audit

/** An AI call: its audit entry, call summary and stored parts. */
data class AiCall(
    val entry: AuditEntry,
    val function: String,
    val title: String,
    val trigger: AiTrigger,
    val setting: String?,
    val provider: String,
    val connection: String,
    val model: String,
    val effort: String?,
    val format: String,
    val status: AiStatus,
    val error: String?,
    val durationMs: Long,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val cacheReadTokens: Long?,
    val cacheWriteTokens: Long?,
    val costMicros: Long?,
    val promptId: String?,
    val promptVersion: String?,
    val meetingId: Long?,
    val redactions: Map<String, Int>,
    val injections: Map<String, Int>,
    val charsSent: Long,
    val parts: List<StoredPart>,
    val responseBlob: String?,
) {
    /** Every token the provider reported, cached ones included; null when it reported none. */
    val reportedTotalTokens: Long?
        get() = listOfNotNull(inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens).takeIf { it.isNotEmpty() }?.sum()
}
