package com.dralevo.aparte.core.audit

/**
 * Orders entries by key alone, ascending; the Boolean value never breaks ties.
 */
internal class AuditStoreCompanionSortedComparator : Comparator<Map.Entry<String, Boolean>> {
  override fun compare(a: Map.Entry<String, Boolean>, b: Map.Entry<String, Boolean>) =
    compareValues(a.key, b.key)
}
