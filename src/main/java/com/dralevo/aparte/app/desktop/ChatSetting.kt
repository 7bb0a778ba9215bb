/*
 * Gives each setting the model may configure a stable id and a localized plain-language name, and
 * turns loosely typed text back into a setting. Ids are the only way `of` matches; titles are for
 * display only.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized
import java.util.Locale

/** The settings the model may configure, each with its id. */
enum class ChatSetting(val id: String) {
    DEFAULT_MODEL("default_model"),
    TRANSCRIPTION_ENGINE("transcription_engine"),
    TRANSCRIPTION_LANGUAGE("transcription_language"),
    FLOATING_BAR("floating_bar"),
    WRAP_UP("wrap_up"),
    MEMORY("memory"),
    LEARN_FROM_USE("learn_from_use"),
    APP_LANGUAGE("app_language");

    /** The setting's plain-language name. */
    val title: String
        get() = when (this) {
            // The `when` has no else branch, so a new entry won't compile until it gets a title
            // here; each read calls `localized` again, so the title follows the current language.
            DEFAULT_MODEL -> localized("o modelo de IA padrão", "the default AI model")
            TRANSCRIPTION_ENGINE -> localized("o motor de transcrição", "the transcription engine")
            TRANSCRIPTION_LANGUAGE -> localized("o idioma da transcrição", "the transcription language")
            FLOATING_BAR -> localized("a barra flutuante", "the floating bar")
            WRAP_UP -> localized("“Resumo ao terminar”", "“Summary when it ends”")
            MEMORY -> localized("“Usar memória”", "“Use Memory”")
            LEARN_FROM_USE -> localized("“Aprender com o uso”", "“Learn from Use”")
            APP_LANGUAGE -> localized("o idioma do app", "the app language")
        }

    companion object {
        /** Resolves an id, tolerant of case and `-`/space separators. */
        fun of(value: String): ChatSetting? {
            // Lowercasing with Locale.ROOT keeps matching independent of the system locale. For
            // example, " Wrap-Up " becomes "wrap_up" and resolves to WRAP_UP, while unknown or
            // blank text returns null.
            val key = value.trim().lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')
            return entries.firstOrNull { it.id == key }
        }
    }
}
