package com.dralevo.aparte.ai.llm

/**
 * One event in a streaming completion, as emitted by a provider adapter.
 */
sealed interface LlmEvent {
    /** An incremental chunk of assistant output. */
    data class TextDelta(val text: String) : LlmEvent

    /** Terminal success. [content] is the full assembled text. */
    data class Completed(
        val content: String,
        val usage: Usage,
        val truncated: Boolean = false,
    ) : LlmEvent

    /** Terminal: the model refused. */
    data class Refused(val reason: String?, val usage: Usage = Usage()) : LlmEvent

    /** Terminal: a typed failure. */
    data class Failed(val error: LlmError, val usage: Usage? = null) : LlmEvent
}
