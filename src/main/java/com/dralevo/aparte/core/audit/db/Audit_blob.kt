/*
 * Record of one audit blob and its metadata.
 */
package com.dralevo.aparte.core.audit.db

data class Audit_blob(
    val hash: String,
    val size: Long,
    val stored: Long,
    val codec: String,
    val data_: ByteArray?,
    val first_at: Long,
    val last_at: Long,
)
