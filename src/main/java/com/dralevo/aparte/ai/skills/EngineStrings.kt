/*
 * Supplies the engines' user-facing messages, each chosen between a Portuguese and an English text
 * by `localized`. Every message is a getter or function rather than a stored value, so `localized`
 * runs again on each read. Fixed messages are properties. Messages that take a value are functions
 * that put it into both texts. `error` maps each `LlmError` case to one of these messages.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmError
import com.dralevo.aparte.core.common.localized

/**
 * Mensagens visíveis das engines, em português ou inglês conforme o idioma do app.
 */
object EngineStrings {
    val INVALID_KEY: String
        get() = localized(
            "A chave de API foi recusada. Confira a conexão nos Ajustes.",
            "The API key was rejected. Check the connection in Settings.",
        )
    val RATE_LIMITED: String
        get() = localized(
            "O provedor atingiu o limite de uso. Tente de novo em instantes.",
            "The provider hit its usage limit. Try again in a moment.",
        )
    val TEMPORARY: String
        get() = localized(
            "O provedor está indisponível no momento. Tente de novo em instantes.",
            "The provider is unavailable right now. Try again in a moment.",
        )
    val NETWORK: String
        get() = localized(
            "Não foi possível falar com o provedor. Confira a conexão com a internet.",
            "Couldn’t reach the provider. Check your internet connection.",
        )
    val INVALID_JSON: String
        get() = localized(
            "A resposta não veio no formato esperado.",
            "The answer didn’t come in the expected format.",
        )
    /**
     * `error` never returns this message or the four below it, so callers read them directly.
     */
    val TOO_LONG: String get() = localized("A reunião não cabe no modelo escolhido.", "The meeting doesn’t fit in the chosen model.")
    val NO_PROVIDER: String get() = localized("Este provedor não está disponível.", "This provider isn’t available.")
    val EMPTY: String get() = localized("A reunião ainda não tem falas.", "The meeting has no speech yet.")
    val CANCELLED: String get() = localized("A geração foi interrompida.", "The generation was stopped.")
    val UNEXPECTED: String get() = localized("Algo deu errado ao gerar a resposta.", "Something went wrong while generating the answer.")
    val TRUNCATED: String
        get() = localized(
            "A resposta foi cortada no limite de tamanho do modelo.",
            "The answer was cut off at the model's length limit.",
        )

    /**
     * Both numbers are inserted as given, with no range check: `part(2, 5)` gives "Reading part 2
     * of 5 of the meeting…" in English.
     */
    fun part(index: Int, total: Int): String =
        localized("Lendo a parte $index de $total da reunião…", "Reading part $index of $total of the meeting…")

    /**
     * The provider's message is appended unchanged after the colon.
     */
    fun rejected(message: String): String =
        localized(
            "O provedor recusou o pedido: $message",
            "The provider rejected the request: $message",
        )

    /**
     * A null category picks the sentence without the parenthesis, while `refused("violence")` ends
     * with "(category: violence)."
     */
    fun refused(category: String?): String =
        if (category == null) {
            localized(
                "O modelo se recusou a responder a este pedido.",
                "The model refused to answer this request.",
            )
        } else {
            localized(
                "O modelo se recusou a responder a este pedido (categoria: $category).",
                "The model refused to answer this request (category: $category).",
            )
        }

    /**
     * Only `Rejected` carries its own text, passed through `rejected`; every other case returns a
     * fixed message.
     */
    fun error(error: LlmError): String =
        when (error) {
            is LlmError.InvalidKey -> INVALID_KEY
            is LlmError.RateLimited -> RATE_LIMITED
            is LlmError.Temporary -> TEMPORARY
            is LlmError.Network -> NETWORK
            is LlmError.Rejected -> rejected(error.message)
            is LlmError.Truncated -> TRUNCATED
        }
}
