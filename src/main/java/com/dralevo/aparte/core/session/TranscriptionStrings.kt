/*
 * Produces the user-facing text for the transcription card on Settings: engine labels and their
 * order, each engine card's two description lines and right-hand badge, the expander paragraph,
 * and the names and install states of the Apple languages. Every text is a Portuguese and English
 * pair passed to localized at the moment it is read, because the values are getters or functions
 * rather than stored strings. The Parakeet download size is not written in; it is summed from the
 * speech model catalog on each call, so the wording follows the catalog. Nothing here keeps state
 * between calls.
 */
package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.stt.SystemSpeechStatus

/**
 * The transcription card on Settings.
 */
object TranscriptionStrings {

    /**
     * Scales a 0 to 1 download fraction to a whole percent in installing.
     */
    private const val HUNDRED = 100

    /** The order they are drawn in. */
    val options: List<TranscriptionEngineKind> = listOf(
        TranscriptionEngineKind.APPLE,
        TranscriptionEngineKind.PARAKEET,
    )

    /**
     * These are getters rather than stored values, so each read calls localized again instead of
     * keeping whichever text was picked first.
     */
    val ENGINE: String get() = localized("Transcrição", "Transcription")
    /**
     * The two engine names are the same in both languages, so they skip localized.
     */
    val APPLE: String get() = "Apple (macOS)"
    val PARAKEET: String get() = "Parakeet"
    val LANGUAGES: String get() = localized("Idiomas da Apple", "Apple languages")
    val DOWNLOAD_LANGUAGE: String get() = localized("Baixar o idioma", "Download Language")
    val IN_USE: String get() = localized("Em uso", "In use")
    val PRIVATE: String get() = localized(
        "Nos dois casos o áudio não sai do Mac.",
        "Either way the audio never leaves your Mac.",
    )
    val BOTH_ENGINES: String get() = localized("Usados pelos dois motores", "Used by both engines")
    val PARAKEET_MODEL: String get() = localized("Modelo do Parakeet", "Parakeet model")

    /** The chip names are the display names, not the internal ones. */
    fun name(kind: TranscriptionEngineKind): String = when (kind) {
        // There is no else branch, so the when must cover every TranscriptionEngineKind; adding an
        // engine fails to compile here and in lines until it gets a name and a description.
        TranscriptionEngineKind.PARAKEET -> PARAKEET
        TranscriptionEngineKind.APPLE -> APPLE
    }

    /** The two lines under a card's title, small and secondary. */
    fun lines(kind: TranscriptionEngineKind): List<String> = when (kind) {
        TranscriptionEngineKind.PARAKEET -> {
            // Sums the sizes of every Parakeet download in the catalog and formats the total.
            // engineDetail repeats the same sum, so the two texts match only while both compute it
            // the same way.
            val size = InstallStrings.size(
                SpeechModels.catalog(TranscriptionEngineKind.PARAKEET).downloads.sumOf { it.size },
            )
            listOf(
                localized(
                    "Erra menos e roda dentro do app",
                    "Makes fewer mistakes and runs inside the app",
                ),
                localized(
                    "Baixa $size uma vez",
                    "Downloads $size once",
                ),
            )
        }
        TranscriptionEngineKind.APPLE -> listOf(
            localized(
                "Modelo do macOS 26, sem download pelo app",
                "The macOS 26 model, no download by the app",
            ),
            localized(
                "Idiomas baixados pelo macOS",
                "Languages downloaded by macOS",
            ),
        )
    }

    /**
     * What goes on the right of a card.
     *
     * Parakeet says whether it has been downloaded; Apple is always
     * available.
     */
    fun badge(kind: TranscriptionEngineKind, selected: Boolean, downloaded: Boolean): String = when {
        // Order matters: the selected engine shows In use whatever its download state, and Apple
        // never reports a download state. For example, PARAKEET with selected false and downloaded
        // true gives Downloaded, while APPLE with downloaded false still gives Available.
        selected -> IN_USE
        kind == TranscriptionEngineKind.APPLE -> localized("Disponível", "Available")
        downloaded -> localized("Baixado", "Downloaded")
        else -> localized("Não baixado", "Not downloaded")
    }

    /** The expander's paragraph, naming the download size. */
    fun engineDetail(): String {
        val parakeet = InstallStrings.size(
            SpeechModels.catalog(TranscriptionEngineKind.PARAKEET).downloads.sumOf { it.size },
        )
        return localized(
            "A transcrição da Apple usa o modelo do macOS 26, que o sistema baixa por idioma e mantém atualizado, sem download pelo app. O Parakeet roda dentro do app, precisa baixar $parakeet e erra menos. Nos dois casos o áudio não sai do Mac.",
            "Apple transcription uses the macOS 26 model, which the system downloads per language and keeps up to date, with no download by the app. Parakeet runs inside the app, needs a $parakeet download and makes fewer mistakes. Either way the audio never leaves your Mac.",
        )
    }

    /**
     * Under the list: the languages live in macOS, not in the app, so they
     * don't count toward the models' space.
     */
    val LANGUAGES_DETAIL: String get() = localized(
        "O macOS guarda os idiomas fora do app e eles não contam no espaço dos modelos. O idioma usado é o da reunião; Automático segue o idioma do app.",
        "macOS keeps the languages outside the app and they don't count toward the models' space. The meeting's language is used; Automatic follows the app's language.",
    )

    /** A display name for a locale, or the locale itself when unknown. */
    fun language(locale: String): String = when (locale) {
        "pt-BR" -> localized("Português (Brasil)", "Portuguese (Brazil)")
        "en-US" -> localized("Inglês (EUA)", "English (US)")
        "es-ES" -> localized("Espanhol (Espanha)", "Spanish (Spain)")
        "fr-FR" -> localized("Francês (França)", "French (France)")
        "de-DE" -> localized("Alemão (Alemanha)", "German (Germany)")
        "it-IT" -> localized("Italiano (Itália)", "Italian (Italy)")
        else -> locale
    }

    /** What the system says about a language, in words rather than enum names. */
    fun status(language: SystemLanguage): String {
        // A download in progress wins over the reported status, so a language marked NOT_INSTALLED
        // with progress 0.5 reads as downloading at 50%.
        language.progress?.let { return installing(it) }
        // Exhaustive over SystemSpeechStatus with no else, so a new status must get its own
        // wording here.
        return when (language.status) {
            SystemSpeechStatus.INSTALLED ->
                localized("Instalado", "Installed")
            SystemSpeechStatus.NOT_INSTALLED ->
                localized("Falta baixar", "Not downloaded")
            SystemSpeechStatus.UNSUPPORTED ->
                localized("A Apple não transcreve este idioma", "Apple doesn't transcribe this language")
            SystemSpeechStatus.UNAVAILABLE ->
                localized("Indisponível neste Mac", "Unavailable on this Mac")
        }
    }

    fun installing(fraction: Float): String {
        // Clamps first, then truncates: 0.456 gives 45, 1.3 gives 100 and -0.2 gives 0.
        val percent = (fraction.coerceIn(0f, 1f) * HUNDRED).toInt()
        return localized("Baixando pelo macOS… $percent%", "Downloading through macOS… $percent%")
    }

    /**
     * The message is inserted as given, without translation, after a localized prefix.
     */
    fun failure(message: String): String = localized(
        "Não foi possível baixar o idioma: $message",
        "The language couldn't be downloaded: $message",
    )
}
