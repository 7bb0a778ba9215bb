package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.core.audit.AiPart
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PartRole

/**
 * Splits a system prompt into the pieces the audit log shows: the app's prompt, the user's memory,
 * the folder memory and map, the privacy and injection warnings, and the instructions around them.
 */
internal object SystemPieces {
    // A tagged block, with the line that introduces it and the line that follows it.
    private fun block(tag: String) = Regex("(?:[^\\n]*:\\n)?<$tag(?:\\s[^>]*)?>[\\s\\S]*?</$tag>(?:\\nUse it [^\\n]*)?")

    private val BLOCKS = listOf(
        block("memory") to PartKind.MEMORY,
        block("folder_memory") to PartKind.FOLDER_MEMORY,
        block("folders") to PartKind.FOLDER_MEMORY,
    )
    private val WARNINGS = listOf(EgressGuard.NOTE, EgressGuard.NUMBERS_NOTE, EgressGuard.INJECTION_NOTE)

    /** The pieces of [system] in order; text that is no known piece counts as [skillId]'s instructions, or as the app's prompt [app] when it is that. */
    fun split(system: String, skillId: String, app: String?): List<AiPart> {
        val found = BLOCKS.flatMap { (regex, kind) -> regex.findAll(system).map { it.range to kind } } +
            WARNINGS.mapNotNull { note -> system.indexOf(note).takeIf { it >= 0 }?.let { (it until it + note.length) to PartKind.WARNING } }
        val pieces = mutableListOf<AiPart>()
        var at = 0
        fun rest(end: Int) {
            var text = system.substring(at, end).trim()
            if (app != null && text.startsWith(app.trim())) {
                pieces += part(PartKind.APP_PROMPT, skillId, app.trim())
                text = text.removePrefix(app.trim()).trim()
            }
            if (text.isNotEmpty()) pieces += part(PartKind.INSTRUCTIONS, skillId, text)
        }
        for ((range, kind) in found.sortedBy { it.first.first }) {
            if (range.first < at) continue
            rest(range.first)
            pieces += part(kind, kind.key, system.substring(range))
            at = range.last + 1
        }
        rest(system.length)
        return pieces
    }

    private fun part(kind: PartKind, label: String, text: String) = AiPart(PartRole.SYSTEM, kind, label, text)
}
