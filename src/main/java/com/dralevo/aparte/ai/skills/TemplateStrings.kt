package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/** The header keys of a note template, in the language the app speaks. */
object TemplateStrings {
    /** The key that names the template. */
    val KEY: String get() = localized("tipo", "type")

    /** The shelf of the templates that name no group. */
    val OTHER: String get() = localized("Outros", "Other")

    val TOO_LONG: String get() = localized("o modelo passa de 12.000 caracteres", "the template is over 12,000 characters")
    val NO_NAME: String get() = localized("falta o \"tipo:\" no cabeçalho", "the header has no \"type:\"")
    fun taken(name: String) = localized("já existe um modelo “$name”", "a template “$name” already exists")
}
