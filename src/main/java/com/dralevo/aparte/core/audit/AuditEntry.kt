package com.dralevo.aparte.core.audit

/** A stored audit log entry together with its [hash]. */
data class AuditEntry(
    val id: Long,
    val at: Long,
    val category: AuditCategory,
    val action: String,
    val summary: String,
    val detail: Map<String, String>,
    val trace: String?,
    val source: String?,
    val hash: String,
)
