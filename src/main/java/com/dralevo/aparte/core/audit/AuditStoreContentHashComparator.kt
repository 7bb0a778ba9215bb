package com.dralevo.aparte.core.audit

import com.dralevo.aparte.core.audit.db.Audit_ai_part

/**
 * Sorts parts by ascending position only; equal positions compare equal.
 */
internal class AuditStoreContentHashComparator : Comparator<Audit_ai_part> {
  override fun compare(a: Audit_ai_part, b: Audit_ai_part) =
    compareValues(a.position, b.position)
}
