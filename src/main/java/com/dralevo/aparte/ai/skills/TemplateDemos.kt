package com.dralevo.aparte.ai.skills

/** The example notes shipped with the built-in templates ([demos], keyed like [templates]), found by a template's name. */
class TemplateDemos(private val templates: Map<String, String>, private val demos: Map<String, String>) {
    /** The example of the built-in template called [name], if there is one. */
    fun of(name: String?): String? =
        templates.entries.firstOrNull { name != null && TemplateLibrary.name(it.value) == name }?.let { demos[it.key]?.trim() }

    companion object {
        val builtIn = TemplateDemos(EmbeddedTemplates.files, EmbeddedTemplateDemos.files)
    }
}
