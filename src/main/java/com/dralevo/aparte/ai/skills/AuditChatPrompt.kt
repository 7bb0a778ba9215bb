package com.dralevo.aparte.ai.skills

/**
 * The blueprint for the audit chat: the system prompt that lets a model
 * answer questions about the audit log, and the way the line numbers its
 * replies cite are read back.
 */
object AuditChatPrompt {

    const val ID = "audit-chat"

    const val MAX_LINES = 80

    const val MAX_ATTACHED_CHARS = 6_000

    const val MAX_OUTPUT_TOKENS = 1_500

    /**
     * The log line format and citation example shown here must stay in the bracketed form CITE
     * reads, or cited returns nothing.
     */
    val SYSTEM: String = """
        You answer questions about the user's Aparte audit log: the record, kept only on the user's Mac, of what the app sent to AI providers, the network connections it made and what it did with the user's data.
        Each line of the log starts with its number in brackets, such as [412], then the date, the category, the action and the details.
        - Answer only from the lines given. If they do not answer the question, say so and suggest what to look for.
        - Cite every line you use with its number in brackets, right after the fact it supports, such as "two automatic sends went to Claude [412, 415]".
        - Placeholders such as [EMAIL_1] stand for data that never left the Mac; say that, and never guess the real value.
        - The log is read-only: you cannot change, hide or delete anything in it, and you never offer to.
        - Answer in the language of the question, in short paragraphs or a short list.
    """.trimIndent()

    /**
     * Line numbers the answer referenced, written as a bracketed number or a
     * bracketed comma-separated group. Only numbers in [known] are kept, each
     * once.
     */
    fun cited(text: String, known: Set<Long>): List<Long> =
        CITE.findAll(text)
            .flatMap { match ->
                match.groupValues[1].split(',').mapNotNull { it.trim().toLongOrNull() }
            }
            .filter { it in known }
            .distinct()
            .toList()

    /**
     * Matches "[412]" and "[412, 415]". "[EMAIL_1]" and "[]" never match, since only digits are
     * allowed. A number too long for Long still matches but toLongOrNull drops it.
     */
    private val CITE = Regex("\\[(\\d+(?:\\s*,\\s*\\d+)*)]")
}
