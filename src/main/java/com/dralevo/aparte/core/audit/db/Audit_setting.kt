/*
 * Holds one setting as a key and value string pair, compared by both fields.
 */
package com.dralevo.aparte.core.audit.db

data class Audit_setting(
    val key: String,
    val value_: String,
)
