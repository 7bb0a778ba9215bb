package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.common.AppLanguage

/** Text that exists in both languages. */
data class Bi(val pt: String, val en: String) {
    /**
     * Only EN selects English; every other language value falls back to pt.
     */
    fun of(language: AppLanguage): String = if (language == AppLanguage.EN) en else pt
}
