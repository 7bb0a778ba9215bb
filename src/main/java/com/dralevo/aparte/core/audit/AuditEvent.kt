package com.dralevo.aparte.core.audit

/** What someone records: the entry's own fields, plus optional one-off traits. */
data class AuditEvent(
    val category: AuditCategory,
    val action: String,
    val summary: String,
    val detail: Map<String, String> = emptyMap(),
    val trace: String? = null,
    val source: String? = null,
    val at: Long? = null,
    /** Optional transport trait. */
    val http: HttpRecord? = null,
    /** Optional model details. */
    val ai: AiRecord? = null,
)
