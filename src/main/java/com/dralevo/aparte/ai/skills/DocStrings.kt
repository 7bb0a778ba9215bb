/*
 * Holds the user-facing messages for document requests: no answer from the model, a document too
 * large for it, and a provider not yet accepted, each in Portuguese and English.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/** Plain localized strings for document requests. */
object DocStrings {
    /**
     * Each value is a getter, so localized runs on every read instead of once when the object
     * loads.
     */
    val EMPTY: String get() = localized("O modelo não respondeu.", "The model didn't answer.")
    val TOO_LONG: String get() =
        localized(
            "O documento não cabe no modelo escolhido.",
            "The document doesn't fit in the chosen model.",
        )
    val NOT_ACCEPTED: String get() =
        localized(
            "Aceite o envio para este provedor em Provedores.",
            "Accept sending to this provider in Providers.",
        )
}
