package com.dralevo.aparte.core.audit

/** The log's space usage. */
data class AuditUsage(
  /** Stored events. */
  val events: Long,
  /** Bytes stored. */
  val storedBytes: Long,
  /** The storage limit in bytes. */
  val limitBytes: Long,
) {
  /** The stored bytes have reached the limit. */
  val full: Boolean get() = storedBytes >= limitBytes
}
