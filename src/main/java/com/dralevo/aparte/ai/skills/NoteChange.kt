package com.dralevo.aparte.ai.skills

/**
 * What changed in the note between two versions of it.
 */
object NoteChange {

    const val MIN_CHARS: Int = 200

    const val MAX_CHARS: Int = 6_000

    /**
     * The trimmed, non-blank lines of [after] that do not appear among the trimmed lines of
     * [before], joined by newlines.
     */
    fun added(before: String, after: String): String {
        // Comparison ignores indentation and order, so moved or re-indented lines are not reported
        // as added.
        val old = before.lines().map(String::trim).toSet()
        return after.lines().map(String::trim).filter { it.isNotEmpty() && it !in old }.joinToString("\n")
    }
}
