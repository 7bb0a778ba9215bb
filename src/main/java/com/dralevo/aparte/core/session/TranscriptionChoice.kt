package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.stt.SpeechLocale
import com.dralevo.aparte.core.stt.SystemSpeech
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the picked engine means on this device. APPLE is only a choice while the system
 * speech engine is available; otherwise, and for every other choice, it is PARAKEET.
 */
internal fun effectiveEngine(kind: TranscriptionEngineKind, system: SystemSpeech): TranscriptionEngineKind =
    if (kind == TranscriptionEngineKind.APPLE && system.available) TranscriptionEngineKind.APPLE
    else TranscriptionEngineKind.PARAKEET

/**
 * Which ENGINE transcribes a recording.
 *
 * It follows the stored choice ([TranscriptionPreferences]) and the recording language
 * ([RecordingDefaults]), and keeps the engine's models and the system speech languages in step
 * with them:
 *
 *   - switching the engine can release the speech runtime and hands that engine's downloads to
 *     the installer ([ModelInstaller.use]).
 */
class TranscriptionChoice(
    private val preferences: TranscriptionPreferences,
    private val system: SystemSpeech,
    defaults: RecordingDefaults,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val installer: ModelInstaller? = null,
    private val runtime: SpeechRuntime? = null,
) {
    private val _state = MutableStateFlow(TranscriptionChoiceState())
    val state: StateFlow<TranscriptionChoiceState> = _state.asStateFlow()

    /** The effective engine. */
    val engine: TranscriptionEngineKind get() = _state.value.engine

    init {
        scope.launch {
            // distinctUntilChanged skips reruns when neither the choice nor the language changed.
            combine(preferences.observe(), defaults.observe().map { it.language }) { chosen, language ->
                chosen to language
            }.distinctUntilChanged().collect { (chosen, language) ->
                // Without the system engine only Parakeet can run, and no system languages are read.
                val offered = withContext(io) { system.available }
                // A stored choice always wins; the fallback only runs while nothing is stored.
                val effective = chosen ?: withContext(io) { preferred(offered) }
                val kind = if (offered) effectiveEngine(effective, system) else TranscriptionEngineKind.PARAKEET
                val languages = if (offered) statuses() else emptyList()

                // Read before the update below, which marks the state loaded.
                val initial = !_state.value.loaded
                val switched = kind != _state.value.engine
                // On first load the runtime is released only for the system engine; on any later
                // switch it is always released.
                if (initial || switched) apply(kind, !initial || kind == TranscriptionEngineKind.APPLE)
                _state.update {
                    it.copy(
                        loaded = true,
                        offered = offered,
                        engine = kind,
                        locale = SpeechLocale.of(language),
                        languages = merge(it.languages, languages),
                    )
                }
            }
        }
    }

    /** Persist [kind] as the device choice; the system engine is ignored when it isn't offered. */
    fun select(kind: TranscriptionEngineKind) {
        // Before the first load, or without the system engine, choosing it is dropped.
        if (kind == TranscriptionEngineKind.APPLE && !_state.value.offered) return
        scope.launch { preferences.set(kind) }
    }

    /** Focus one language, and read its status now. */
    fun focus(language: LanguageHint) {
        _state.update { it.copy(locale = SpeechLocale.of(language)) }
        refresh()
    }

    /** Re-read the status of every language, when the system engine is offered. */
    fun refresh() {
        if (!_state.value.offered) return
        scope.launch {
            val statuses = statuses()
            _state.update { it.copy(languages = merge(it.languages, statuses)) }
        }
    }

    /** Start the install of [locale]; progress and failure are kept on its row. */
    fun installLanguage(locale: String = _state.value.locale) {
        // A locale with no row is ignored.
        val row = _state.value.languages.firstOrNull { it.locale == locale } ?: return
        // Only a NOT_INSTALLED row that isn't already installing starts an install.
        if (row.status != SystemSpeechStatus.NOT_INSTALLED || row.installing) return
        update(locale) { it.copy(progress = 0f, failure = null) }
        scope.launch {
            val error = try {
                withContext(io) { system.install(locale) { fraction -> update(locale) { it.copy(progress = fraction) } } }
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Falls back to the exception's class name, then to an empty string, so a failure
                // always yields a non-null error.
                failure.message ?: (failure::class.simpleName ?: "")
            }
            val statuses = withContext(io) { system.status(locale) }
            // The error stays on the row only while the locale still isn't installed after the
            // attempt.
            update(locale) {
                it.copy(
                    status = statuses,
                    progress = null,
                    failure = error.takeIf { statuses != SystemSpeechStatus.INSTALLED },
                )
            }
        }
    }

    private fun preferred(offered: Boolean): TranscriptionEngineKind {
        // The system engine is preferred only when it is offered and the Parakeet weights aren't installed.
        val card = SpeechModels.catalog(TranscriptionEngineKind.PARAKEET).transcription
        val weights = card != null && installer?.installed(card) == true
        return if (offered && !weights) TranscriptionEngineKind.APPLE else TranscriptionEngineKind.PARAKEET
    }

    private suspend fun statuses(): List<SystemLanguage> = withContext(io) {
        SpeechLocale.all.map { locale -> SystemLanguage(locale, system.status(locale)) }
    }

    /**
     * Rows mid-install keep their progress and error but take the fresh status; rows absent from
     * fresh are dropped, and order follows fresh.
     */
    private fun merge(current: List<SystemLanguage>, fresh: List<SystemLanguage>): List<SystemLanguage> =
        fresh.map { latest -> current.firstOrNull { row -> row.locale == latest.locale }?.takeIf { it.installing }?.copy(status = latest.status) ?: latest }

    private fun update(locale: String, change: (SystemLanguage) -> SystemLanguage) {
        _state.update { state -> state.copy(languages = state.languages.map { row -> if (row.locale == locale) change(row) else row }) }
    }

    /**
     * Release the speech runtime when [release] is set, then hand the downloads of [kind] to the
     * installer.
     */
    private fun apply(kind: TranscriptionEngineKind, release: Boolean) {
        // The runtime is released before the new engine's downloads are handed over.
        if (release) runtime?.release()
        installer?.use(SpeechModels.catalog(kind).downloads)
    }

}
