package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/** Insert payload for an egress record. */
data class NewEgress(
    val connectionLabel: String,
    val meetingId: MeetingId?,
    val meetingTitle: String,
    val skillId: String,
    val model: String,
    val charsSent: Long,
    val inputTokens: Long?,
    val outputTokens: Long?,
    val createdAtEpochMs: Long,
    // Optional breakdown fields. Null = not recorded.
    val contextChars: Long? = null,
    val memoryChars: Long? = null,
    val filesSent: Long? = null,
    val redactions: String? = null,
    val injections: String? = null,
    val kind: EgressKind = EgressKind.AI,
    val detail: String? = null,
)
