package com.dralevo.aparte.core.audit.db

// One part of an audited model call, ordered by `position` within its event.
data class Audit_ai_part(
    val id: Long,
    val event_id: Long,
    val position: Long,
    val role: String,
    val kind: String,
    val label: String,
    val origin: String?,
    val chars: Long,
    val blob: String?,
)
