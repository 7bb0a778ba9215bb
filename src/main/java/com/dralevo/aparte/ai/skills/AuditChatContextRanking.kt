package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AuditEntry

/** Entries whose line contains the most words first; among equals, the lower index first. */
internal class AuditChatContextRanking<T>(
    private val lines: Map<Long, String>,
    private val words: Set<String>,
) : Comparator<IndexedValue<AuditEntry>> {
    override fun compare(a: IndexedValue<AuditEntry>, b: IndexedValue<AuditEntry>): Int =
        compareValues(score(b), score(a))

    private fun score(value: IndexedValue<AuditEntry>): Int {
        // Every entry id needs a line, or this throws. Words must already be lowercase to match.
        val text = lines.getValue(value.value.id).lowercase()
        // Substring rather than token match, so a word counts wherever it appears in the line.
        val matched = words.count { it in text }
        // Two words at index 5 scores 1995 and beats one word at index 0 with 1000, while indexes
        // stay below 1000.
        return matched * 1000 - value.index
    }
}
