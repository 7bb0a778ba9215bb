/*
 * Lists the language hints offered for a meeting and gives each a display name, which `localized`
 * picks from a Portuguese and an English form; `names` keeps the order of `options`, so the same
 * index selects a hint and its label.
 */
package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.LanguageHint

/** Idiomas oferecidos e seus nomes localizados. */
object MeetingLanguages {
    val options = listOf(
        LanguageHint.AUTO,
        LanguageHint.PT_BR,
        LanguageHint.EN,
        LanguageHint.DE,
        LanguageHint.ES,
        LanguageHint.FR,
        LanguageHint.IT,
    )

    /**
     * This `when` has no else branch, so any new LanguageHint value needs a branch here.
     */
    fun name(language: LanguageHint) = when (language) {
        LanguageHint.AUTO -> localized("Automático", "Automatic")
        LanguageHint.PT_BR -> localized("Português", "Portuguese")
        LanguageHint.EN -> localized("Inglês", "English")
        LanguageHint.DE -> localized("Alemão", "German")
        LanguageHint.ES -> localized("Espanhol", "Spanish")
        LanguageHint.FR -> localized("Francês", "French")
        LanguageHint.IT -> localized("Italiano", "Italian")
    }

    /**
     * Built again from `options` on every read.
     */
    val names get() = options.map { name(it) }
}
