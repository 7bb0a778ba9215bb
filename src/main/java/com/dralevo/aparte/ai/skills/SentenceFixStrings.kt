package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/**
 * Every line rendered for the sentence-fix skill, resolved in the current
 * app language on each read.
 */
object SentenceFixStrings {
    /**
     * A getter rather than a stored value, so a language change shows on the next read instead of
     * the text captured at first use.
     */
    val NO_PROVIDER: String
        get() = localized(
            "Conecte um provedor de IA para corrigir a frase.",
            "Connect an AI provider to correct the sentence.",
        )

    /** The sentence vanished between tap and answer. */
    val MISSING: String
        get() = localized(
            "A frase não existe mais.",
            "The sentence no longer exists.",
        )

    /** The model's answer failed validation. */
    val INVALID: String
        get() = localized(
            "A resposta do modelo não veio no formato esperado.",
            "The model's answer didn't come in the expected format.",
        )
}
