package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.storage.SettingsStore

/**
 * Puts the built-in note templates, each with its worked example, in the user's template library
 * once, in the app's language. A template the user deletes later is not brought back.
 */
class TemplateExamples(private val templates: TemplateLibrary, private val settings: SettingsStore) {
    suspend fun install() {
        if (settings.get(KEY) != null) return
        val english = Language.pick(pt = false, en = true)
        EmbeddedTemplates.files.filterKeys { it.endsWith(EN) == english }.forEach { (file, text) ->
            val id = file.removeSuffix(if (english) EN else MD)
            // A template already in the library, or one whose name is taken, is left as it is.
            if (templates.find(id) == null && templates.save(id, text).isEmpty()) {
                EmbeddedTemplateDemos.files[file]?.let { templates.saveDemo(id, text, it) }
            }
        }
        settings.set(KEY, "1")
    }

    private companion object {
        const val KEY = "templates.examples"
        const val EN = ".en.md"
        const val MD = ".md"
    }
}
