package com.dralevo.aparte.core.audit

/** The text behind a hash, restored from its stored encoding; gone blobs read as nothing. */
internal fun AuditStore.body(hash: String?): String? {
  val row = hash?.let { q.blob(it).executeAsOneOrNull() } ?: return null
  val bytes = row.data_ ?: return null
  // The stored size is the expected inflated length, raised to at least 1.
  val plain = if (row.codec == "deflate") AuditCodec.inflate(bytes, row.size.toInt().coerceAtLeast(1)) else bytes
  return plain?.decodeToString()
}
