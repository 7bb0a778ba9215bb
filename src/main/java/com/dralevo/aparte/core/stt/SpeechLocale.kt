/*
 * Maps each language hint to a fixed BCP-47 tag. AUTO yields en-US only when the app language is
 * AppLanguage.EN and pt-BR for every other app language. The all list holds the six tags in the
 * same order as the constants.
 */
package com.dralevo.aparte.core.stt

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.model.LanguageHint

/** BCP-47 locale for a language hint; AUTO follows the app language. */
object SpeechLocale {
    const val PORTUGUESE = "pt-BR"
    const val ENGLISH = "en-US"
    const val GERMAN = "de-DE"
    const val SPANISH = "es-ES"
    const val FRENCH = "fr-FR"
    const val ITALIAN = "it-IT"

    val all = listOf(PORTUGUESE, ENGLISH, GERMAN, SPANISH, FRENCH, ITALIAN)

    /**
     * The app language defaults to Language.current, which is read at each call.
     */
    fun of(language: LanguageHint, app: AppLanguage = Language.current): String =
        when (language) {
            LanguageHint.PT_BR -> PORTUGUESE
            LanguageHint.EN -> ENGLISH
            LanguageHint.DE -> GERMAN
            LanguageHint.ES -> SPANISH
            LanguageHint.FR -> FRENCH
            LanguageHint.IT -> ITALIAN
            LanguageHint.AUTO -> if (app == AppLanguage.EN) ENGLISH else PORTUGUESE
        }
}
