package com.dralevo.aparte.ai.skills

/**
 * Events for one audit chat answer: Delta pieces of text, and Done or Failed.
 */
sealed interface AuditChatEvent {
    /** A piece of streamed output. */
    data class Delta(val text: String) : AuditChatEvent

    /**
     * When built from AuditChatPrompt.cited, cited lists each number once, in order of first
     * citation.
     */
    data class Done(
        val answer: String,
        /** Log line numbers the answer referenced. */
        val cited: List<Long>,
        /** Number of log lines the answer was based on. */
        val lines: Int,
    ) : AuditChatEvent

    data class Failed(val message: String) : AuditChatEvent
}
