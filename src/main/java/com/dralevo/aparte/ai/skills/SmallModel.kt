package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.core.common.localized

/**
 * Fits a request to a model with a small context window, such as Apple's on-device model.
 */
object SmallModel {
    /**
     * The answer may reserve at most one part in this many of the target's context window.
     */
    const val OUTPUT_SHARE: Int = 4

    fun output(requested: Int, contextTokens: Int): Int =
        minOf(requested, contextTokens / OUTPUT_SHARE).coerceAtLeast(1)

    fun output(requested: Int, target: ModelTarget): Int =
        output(requested, target.contextTokens)

    /**
     * The message for a request that is too long: [TOO_LONG] for an on-device target, [fallback]
     * for any other.
     */
    fun tooLong(target: ModelTarget, fallback: String): String =
        if (target.connection.kind.onDevice) TOO_LONG else fallback

    val TOO_LONG: String get() = localized(
        pt = "O pedido é grande demais para o Apple Intelligence, que lê pouco texto de cada vez. " +
            "Para ele, escolha um modelo de uma empresa no seletor de modelo.",
        en = "This request is too big for Apple Intelligence, which reads little text at a time. " +
            "Pick a model from a company in the model picker for it.",
    )
}
