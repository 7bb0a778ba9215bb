package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.stt.SpeechLocale

/**
 * Engine, language and offer, as the UI reads them together. [loaded] stays false until
 * the state has been read, so nothing claims an answer before there is one.
 */
data class TranscriptionChoiceState(
    val loaded: Boolean = false,
    val offered: Boolean = false,
    val engine: TranscriptionEngineKind = TranscriptionEngineKind.PARAKEET,
    val locale: String = SpeechLocale.of(LanguageHint.AUTO),
    val languages: List<SystemLanguage> = emptyList(),
) {
    /**
     * Only the stored engine is compared here; availability is not rechecked, so this follows
     * whatever engine the state was built with, and ready waits on a language only when it is
     * true.
     */
    val apple: Boolean get() = engine == TranscriptionEngineKind.APPLE

    /** The system language matching [locale], if the list has one. */
    val language: SystemLanguage? get() = languages.firstOrNull { it.locale == locale }

    // Not chosen, or chosen with the language already ready, waits for nothing.
    val ready: Boolean get() = !apple || (language?.ready == true)
}
