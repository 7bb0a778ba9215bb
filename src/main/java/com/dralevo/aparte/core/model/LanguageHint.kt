/*
 * Maps each language hint to a tag string; fromCode needs an exact match and falls back to AUTO.
 */
package com.dralevo.aparte.core.model

enum class LanguageHint(val code: String) {
    PT_BR("pt-BR"),
    EN("en"),
    DE("de"),
    ES("es"),
    FR("fr"),
    IT("it"),
    AUTO("auto"),
    ;

    companion object {
        /**
         * Any code with no exact match, such as "en-US" or "EN", returns AUTO rather than
         * throwing.
         */
        fun fromCode(code: String): LanguageHint = entries.firstOrNull { it.code == code } ?: AUTO
    }
}
