package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.storage.SettingsStore

/**
 * Puts the built-in note templates into the user's [library] once, in one language, under the
 * built-in file's id. A template the user already has under the same name is left alone.
 */
class TemplateExamples(private val library: TemplateLibrary, private val settings: SettingsStore) {
    suspend fun install(language: AppLanguage = Language.current) {
        if (settings.get(INSTALLED) != null) return
        for ((file, text) in EmbeddedTemplates.files) {
            if (file.endsWith(EN) != (language == AppLanguage.EN)) continue
            val name = TemplateLibrary.name(text) ?: continue
            if (library.named(name) == null) library.save(file.removeSuffix(".md").removeSuffix(".en"), text)
        }
        settings.set(INSTALLED, language.tag)
    }

    private companion object {
        const val INSTALLED = "templates.examples"
        const val EN = ".en.md"
    }
}
