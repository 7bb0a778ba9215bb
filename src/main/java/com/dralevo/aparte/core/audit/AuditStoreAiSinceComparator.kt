package com.dralevo.aparte.core.audit

import com.dralevo.aparte.core.audit.db.Audit_ai_part

/**
 * Orders parts by ascending position; other fields are never compared.
 */
internal class AuditStoreAiSinceComparator : Comparator<Audit_ai_part> {
  override fun compare(a: Audit_ai_part, b: Audit_ai_part) =
    compareValues(a.position, b.position)
}
