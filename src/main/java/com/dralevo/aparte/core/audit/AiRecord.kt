package com.dralevo.aparte.core.audit

/**
 * One AI call as written to the audit log: who fired it, where it went, how it ended, what it
 * cost, and the [parts] sent along with the [response] returned, if any.
 */
data class AiRecord(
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
    val parts: List<AiPart>,
    val response: String?,
)
