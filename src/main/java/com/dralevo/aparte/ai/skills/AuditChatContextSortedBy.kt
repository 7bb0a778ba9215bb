/*
 * Supplies a comparator for sorting audit entries by id.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AuditEntry

/** Orders entries by ascending id. */
internal class AuditChatContextSortedBy<T> : Comparator<AuditEntry> {
    /**
     * Equal ids return zero, so a stable sort keeps their input order.
     */
    override fun compare(a: AuditEntry, b: AuditEntry) = compareValues(a.id, b.id)
}
