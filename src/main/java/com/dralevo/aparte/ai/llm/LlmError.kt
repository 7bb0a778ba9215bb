package com.dralevo.aparte.ai.llm

/**
 * Backend-neutral error taxonomy. [message] is a short sentence describing the error.
 */
sealed interface LlmError {
    val message: String

    data class InvalidKey(override val message: String) : LlmError
    data class RateLimited(override val message: String) : LlmError
    data class Temporary(override val message: String) : LlmError
    data class Rejected(override val message: String) : LlmError
    data class Network(override val message: String) : LlmError

    /** The answer ended before it was complete. */
    data class Truncated(override val message: String) : LlmError

    /**
     * CUT_OFF is a plain English constant, unlike the localized backend messages; a Truncated
     * error can take it as its message.
     */
    companion object {
        /** Message for an answer that stopped before it was complete. */
        const val CUT_OFF = "The stream ended before the answer was complete"
    }
}
