/*
 * Record of one audit event, holding three hash strings.
 */
package com.dralevo.aparte.core.audit.db

data class Audit_event(
    val id: Long,
    val at: Long,
    val category: String,
    val action: String,
    val summary: String,
    val detail: String,
    val trace: String?,
    val source: String?,
    val content_hash: String,
    val prev_hash: String,
    val hash: String,
)
