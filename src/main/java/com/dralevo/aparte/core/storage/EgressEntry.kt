package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * One logged outbound transmission: where it went (connection label, model),
 * what went (counts, labels and ids, never the transcript/context/memory prose
 * itself), and when.
 */
data class EgressEntry(
    val id: Long,
    val connectionLabel: String,
    val meetingId: MeetingId?,
    val meetingTitle: String,
    val skillId: String,
    val model: String,
    val charsSent: Long,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val createdAtEpochMs: Long,
    // Counts of what left the device for this payload.
    val contextChars: Long? = null,
    val memoryChars: Long? = null,
    val filesSent: Long? = null,
    // Redaction counts applied to the payload; null when not recorded.
    val redactions: String? = null,
    // Injection cue counts, same shape as [redactions].
    val injections: String? = null,
    // Which audited traffic class this is.
    val kind: EgressKind = EgressKind.AI,
    // What connecting an integration carried (kind != AI only): scope labels
    // and counts, never tokens or source payloads.
    val detail: String? = null,
)
