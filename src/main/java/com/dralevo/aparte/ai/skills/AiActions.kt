package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditLog

/** The small vocabulary an AI action is recorded under in the audit log. */
object AiActions {
    /** A meeting's title was set. */
    const val TITLE = "title_set"
    /** Speaker names were suggested. */
    const val NAMES = "names_suggested"
    /** An item of memory was learned. */
    const val MEMORY = "memory_learned"
    /** A note was edited. */
    const val NOTE = "note_edited"
    /** An agent was chosen. */
    const val ROUTE = "agent_chosen"
    /** An instruction inside a transcript was neutralized. */
    const val INJECTION = "injection_neutralized"
    /** A folder's memory was updated. */
    const val FOLDER_MEMORY = "folder_memory_updated"
    /** A folder's memory was split. */
    const val FOLDER_SPLIT = "folder_memory_split"
    /** A folder's memory was promoted. */
    const val FOLDER_PROMOTED = "folder_memory_promoted"
    /**
     * Each preview keeps at most 20 changed lines and 4000 characters, so one large rewrite stays
     * small in the audit log.
     */
    private const val PREVIEW = 20
    private const val CHARS = 4000

    fun record(
        audit: AuditLog,
        action: String,
        summary: String,
        detail: Map<String, String> = emptyMap(),
        source: String? = null,
    ) {
        // Builds no event when the log does not keep this category.
        if (!audit.records(AuditCategory.AI_ACTIONS)) return
        audit.record(
            AuditEvent(
                category = AuditCategory.AI_ACTIONS,
                action = action,
                summary = summary,
                detail = detail,
                source = source,
            ),
        )
    }

    /** The first lines of what a rewrite took and gave back, compared per line and bounded. */
    fun diff(before: String, after: String): Map<String, String> {
        val old = before.lines()
        val new = after.lines()
        // Membership is per line, not by position, so a moved line counts as neither added nor
        // removed. Before "a\nb" and after "b\nc" give 1 added ("c") and 1 removed ("a").
        val added = new.filter { it !in old }
        val removed = old.filter { it !in new }
        return mapOf(
            "lines_added" to added.size.toString(),
            "lines_removed" to removed.size.toString(),
            "added" to added.take(PREVIEW).joinToString("\n").take(CHARS),
            "removed" to removed.take(PREVIEW).joinToString("\n").take(CHARS),
        )
    }
}
