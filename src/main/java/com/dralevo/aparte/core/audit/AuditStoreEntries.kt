package com.dralevo.aparte.core.audit

/** Up to [limit] events since [since], paged by [before] when it is set. */
internal fun AuditStore.entries(before: Long?, since: Long, category: AuditCategory?, limit: Long): List<AuditEntry> =
  if (before == null) q.events(since, category?.key, limit).executeAsList().map { entry(it) }
  else q.eventsBefore(before, since, category?.key, limit).executeAsList().map { entry(it) }
