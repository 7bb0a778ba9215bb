/*
 * Pairs each audit export format's key with a file name.
 */
package com.dralevo.aparte.core.audit

enum class ExportFormat(val key: String, val file: String) {
    JSONL("jsonl", "audit.jsonl"),
    HAR("har", "audit.har")
}
