package com.dralevo.aparte.core.common

/**
 * Aparte's UI languages. Brazilian Portuguese is the default and the fallback for any
 * system language the app does not ship.
 */
enum class AppLanguage(val tag: String) {
    PT_BR("pt-BR"),
    EN("en"),
    ;

    companion object {
        /**
         * Resolves an ordered list of system language tags (most-preferred first) to a supported language.
         * Scans the *whole* list for the first language we ship before defaulting to pt-BR — so an
         * unsupported language still reaches a supported one below it.
         */
        fun resolve(tags: List<String>): AppLanguage = tags.firstNotNullOfOrNull { tag ->
            val language = tag.lowercase()
            when {
                // Tags are lowercased first, so "pt", "PT-PT" and "pt_BR" all map to PT_BR. The
                // separator check keeps a tag like "ptx" from matching.
                language == "pt" || language.startsWith("pt-") || language.startsWith("pt_") -> PT_BR
                language == "en" || language.startsWith("en-") || language.startsWith("en_") -> EN
                else -> null // unsupported — keep scanning; fall back to pt-BR if nothing matches
            }
        } ?: PT_BR
    }
}
