package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.stt.SpeechLocale
import com.dralevo.aparte.core.stt.Transcript
import com.dralevo.aparte.core.stt.TranscriptionEngine

/**
 * Apple speech recognition with one [AppleSpeechEngine] per locale. [LanguageHint.AUTO]
 * goes through an [AppleLanguageDetector] over the installed locales.
 */
class AppleSpeechEngines(
    private val bridge: AppleSpeechBridge = NativeAppleSpeechBridge,
    private val locale: (LanguageHint) -> String = { SpeechLocale.of(it) },
) : TranscriptionEngine {
    private val engines = LinkedHashMap<String, AppleSpeechEngine>()
    // The same detector serves every AUTO request, so its tallies last for this object's lifetime.
    private val detector = AppleLanguageDetector(::candidates)

    init {
        // Opens the preferred locale's engine up front; a failure here is ignored.
        runCatching { engine(locale(LanguageHint.AUTO)) }
    }

    override val details: Map<String, String>
        get() = mapOf(
            "engine" to "apple",
            "locales" to synchronized(engines) { engines.keys.sorted().joinToString(",") },
        )

    override fun transcribe(samples: FloatArray): Transcript =
        forLanguage(LanguageHint.AUTO).transcribe(samples)

    override fun forLanguage(language: LanguageHint): TranscriptionEngine =
        if (language == LanguageHint.AUTO) detector else engine(locale(language))

    override fun close(): Unit = synchronized(engines) {
        engines.values.forEach(AppleSpeechEngine::close)
        engines.clear()
    }

    private fun engine(locale: String): AppleSpeechEngine = synchronized(engines) {
        // If the constructor throws, nothing is cached, so the next call tries to open the engine
        // again.
        engines.getOrPut(locale) { AppleSpeechEngine(locale, bridge) }
    }

    /**
     * The preferred locale first if it is installed, then every other installed supported
     * locale. Locales whose engine fails to open are skipped; if none open, the preferred
     * locale's engine is used.
     */
    private fun candidates(): List<AppleSpeechEngine> {
        val preferred = locale(LanguageHint.AUTO)
        // Only locales the bridge reports with the INSTALLED status become candidates.
        val installed = SpeechLocale.all.filter { bridge.status(it) == INSTALLED }
        // Example: preferred "de" and installed ["en", "de"] give ["de", "en"]. A preferred locale
        // that is not installed is left out.
        val ordered = listOf(preferred).filter(installed::contains) +
            installed.filterNot { it == preferred }
        return ordered.mapNotNull { runCatching { engine(it) }.getOrNull() }
            .ifEmpty { listOf(engine(preferred)) }
    }

    private companion object {
        const val INSTALLED = 3
    }
}
