package com.dralevo.aparte.ai.skills

/**
 * The outcome of a sentence-fix request: a suggested correction, no change,
 * or a failure.
 */
sealed interface SentenceFixResult {
    /** The correction and the [model] that produced it. */
    data class Suggested(val text: String, val model: String) : SentenceFixResult

    /** The model heard the same sentence the recognizer wrote. */
    data object Unchanged : SentenceFixResult

    /** Nothing to do — no provider, the sentence vanished, or the answer
     *  failed validation. */
    data class Failed(val reason: String) : SentenceFixResult
}
