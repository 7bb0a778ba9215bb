package com.dralevo.aparte.core.audit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Holds events recorded before the real log exists, so they can be drained
 * into it later.
 */
internal object EarlyAudit : AuditLog {
    /** Most events held at once; older ones are dropped. */
    private const val LIMIT = 200

    private val pending = MutableStateFlow<List<AuditEvent>>(emptyList())

    // Unconditional: the cap bounds memory.
    override fun record(event: AuditEvent) {
        // update retries under concurrent writers; with 200 held, adding one drops the oldest.
        pending.update { (it + event).takeLast(LIMIT) }
    }

    /**
     * Accepts every category, so nothing is filtered before draining.
     */
    override fun records(category: AuditCategory): Boolean = true

    /** Returns everything held so far and empties the buffer. */
    fun drain(): List<AuditEvent> = pending.getAndUpdate { emptyList() }
}
