package com.dralevo.aparte.core.audit

/** Encoded export files (relative path → text) plus what went in. */
data class AuditExportFiles(
    val files: Map<String, String>,
    val entries: Int,
    val requests: Int,
)
