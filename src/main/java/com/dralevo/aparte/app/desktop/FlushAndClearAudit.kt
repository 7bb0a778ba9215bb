package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.audit.AuditQueue
import org.koin.core.scope.Scope

/** Flushes the audit queue, then clears its store, if one is set, with the current settings. */
internal suspend fun flushAndClearAudit(scope: Scope) {
    val queue = scope.get<AuditQueue>()
    // The flush always runs. Clearing happens only after the flush returns.
    queue.flush()
    // Skipped without error when no store is set.
    queue.store.value?.clear(queue.settings.value)
}
