package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechCatalog
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.diarization.SpeakerEmbedder
import com.dralevo.aparte.core.diarization.TitanetEmbedder
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.stt.NoSystemSpeech
import com.dralevo.aparte.core.stt.ParakeetEngine
import com.dralevo.aparte.core.stt.SpeechLocale
import com.dralevo.aparte.core.stt.SystemSpeech
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import com.dralevo.aparte.core.stt.TranscriptionEngine
import com.dralevo.aparte.core.stt.mac.AppleSpeechEngines
import com.dralevo.aparte.core.stt.mac.MacParakeetEngine
import com.dralevo.aparte.core.vad.SileroVadModel
import com.dralevo.aparte.core.vad.SpeechDetector
import com.dralevo.aparte.core.vad.VadSettings
import com.dralevo.aparte.core.vad.WindowedSpeechDetector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Build whichever transcription engine the current catalog names.
 *
 * When the catalog names no transcription model, the OS-provided speech
 * engine is used.
 */
fun transcriptionEngine(
    locator: ModelLocator,
    threads: Int = 4,
    catalog: SpeechCatalog = SpeechModels.current,
): TranscriptionEngine {
    // With no transcription model, both locator and threads go unused.
    val model = catalog.transcription ?: return AppleSpeechEngines()
    // The CoreML Parakeet model runs on the Mac-specific engine.
    if (model == SpeechModels.parakeetCoreMl) {
        return MacParakeetEngine(locator.directory(model))
    }
    // Every other model, including any added later, gets the general engine; only this path passes
    // the thread count.
    return ParakeetEngine(locator.directory(model), threads)
}

/**
 * [SpeechRuntime] backed by sherpa-onnx models, loaded once and shared.
 * Speech detectors are created per call.
 */
class SherpaSpeechRuntime(
    private val locator: ModelLocator,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val vadSettings: VadSettings = VadSettings(),
    private val threads: Int = 4,
    private val engineKind: () -> TranscriptionEngineKind = { TranscriptionEngineKind.PARAKEET },
    private val systemSpeech: SystemSpeech = NoSystemSpeech,
    private val createEngine: (ModelLocator) -> TranscriptionEngine = {
        transcriptionEngine(it, threads, SpeechModels.catalog(effectiveEngine(engineKind(), systemSpeech)))
    },
    private val createEmbedder: (ModelLocator) -> SpeakerEmbedder? = { locator ->
        val model = locator.file(SpeechModels.titanet)
        if (locator.missing(listOf(SpeechModels.titanet)).isEmpty()) TitanetEmbedder(model.path) else null
    },
    private val measurements: Measurements = Measurements.NONE,
) : SpeechRuntime {

    private val _state = MutableStateFlow<SpeechRuntimeState>(SpeechRuntimeState.Idle)
    override val state = _state.asStateFlow()

    private var loaded = CompletableDeferred<TranscriptionEngine>()

    // The speaker model has its own deferred: it is optional, and a failure
    // to load it just leaves it null.
    private var loadedEmbedder = CompletableDeferred<SpeakerEmbedder?>()
    private var speakersLoaded = false

    /** The engine the loaded model answers to, to notice a selection change. */
    private var loadedKind: TranscriptionEngineKind? = null

    // preload() and release() are serialized against each other on this instance.
    @Synchronized
    override fun preload() {
        // Keyed by the effective kind, not the plain selection.
        val kind = kind()
        // Only a Ready runtime holds a model to swap; in other states the new kind is loaded
        // below.
        if (_state.value == SpeechRuntimeState.Ready && kind != loadedKind) {
            // The engine was switched: the old model is released first.
            release()
        }
        when (_state.value) {
            // A second preload() during a load joins it rather than starting another.
            SpeechRuntimeState.Loading -> return
            SpeechRuntimeState.Ready -> {
                // Already loaded: only the optional speaker model may still
                // need loading.
                if (!speakersLoaded && locator.missing(SpeechModels.catalog(kind).optional).isEmpty()) {
                    loadSpeakers()
                }
                return
            }
            else -> Unit
        }

        val missing = locator.missing(SpeechModels.catalog(kind).required)
        if (missing.isNotEmpty()) {
            // Required models are absent: report them instead of loading.
            _state.value = SpeechRuntimeState.Missing(missing)
            return
        }

        // A deferred that never completed is kept, so callers already suspended in engine() or
        // embedder() receive the result of this load.
        if (loaded.isCompleted) loaded = CompletableDeferred()
        if (loadedEmbedder.isCompleted) loadedEmbedder = CompletableDeferred()
        loadedKind = kind
        _state.value = SpeechRuntimeState.Loading
        // The deferreds are captured here so that a later release() or reload that swaps the
        // fields does not redirect where this load reports.
        val deferred = loaded
        val embedder = loadedEmbedder
        val loadStart = measurements.now()
        scope.launch {
            try {
                val engine = withContext(dispatcher) { createEngine(locator) }
                // Converted from nanoseconds to milliseconds: 2_500_000_000 becomes 2500.
                val recognizerMs = (measurements.now() - loadStart) / 1_000_000
                // The speaker model is optional: a failure leaves it null.
                val speakers = withContext(dispatcher) {
                    runCatching { createEmbedder(locator) }.getOrNull()
                }
                // Stays false when the speaker model is absent or failed, so a later preload()
                // while Ready tries it again.
                speakersLoaded = speakers != null
                // The embedder is completed before the engine, so a caller that has the engine
                // finds embedder() ready without waiting.
                embedder.complete(speakers)
                deferred.complete(engine)
                measurements.since(
                    MeasureStage.MODELS_LOAD, loadStart,
                    "engine_ms" to recognizerMs,
                    "speakers" to (speakers != null),
                    *engine.details.toList().toTypedArray(),
                )
                _state.value = SpeechRuntimeState.Ready
            } catch (failure: Exception) {
                // Both deferreds must always complete, since callers await them.
                embedder.complete(null)
                deferred.completeExceptionally(
                    SpeechModelsUnavailable(failure.message ?: "could not load the speech model")
                )
                _state.value = SpeechRuntimeState.Failed(failure.message ?: failure.toString())
            }
        }
    }

    @Synchronized
    override fun release() {
        // A load in flight is not reclaimed.
        if (_state.value == SpeechRuntimeState.Loading) return
        // Only Ready holds models to close; from Idle, Missing or Failed the state is just reset.
        val wasReady = _state.value == SpeechRuntimeState.Ready
        _state.value = SpeechRuntimeState.Idle
        if (!wasReady) return

        val details = loaded
        val speakers = loadedEmbedder
        loaded = CompletableDeferred()
        loadedEmbedder = CompletableDeferred()
        speakersLoaded = false
        // The old models are closed on the dispatcher; failures are ignored.
        scope.launch(dispatcher) {
            // Both deferreds are already complete here, so await() returns at once; runCatching
            // also absorbs a failed load's exception.
            runCatching { details.await().close() }
            runCatching { speakers.await()?.close() }
        }
    }

    private fun loadSpeakers() {
        // Replaces the deferred so a later caller waits on this load rather
        // than a stale result.
        val speakers = CompletableDeferred<SpeakerEmbedder?>()
        loadedEmbedder = speakers
        // Set before the launch so that repeated preload() calls while this load runs do not start
        // a second one.
        speakersLoaded = true
        scope.launch {
            val embedder = withContext(dispatcher) { runCatching { createEmbedder(locator) }.getOrNull() }
            // Reset to false on failure so the next preload() retries.
            speakersLoaded = embedder != null
            speakers.complete(embedder)
        }
    }

    // Suspends until the first load finishes and rethrows SpeechModelsUnavailable if it failed.
    override suspend fun engine(language: LanguageHint): TranscriptionEngine =
        loaded.await().forLanguage(language)

    override suspend fun missing(language: LanguageHint): List<String> {
        // With a transcription model in the catalog, nothing is missing.
        if (catalog().transcription != null) return emptyList()
        // Otherwise the platform recognizer must hold the locale; AUTO
        // accepts any of the known locales as well.
        val locale = SpeechLocale.of(language)
        val acceptable = buildList {
            add(locale)
            // For AUTO the hinted locale is listed twice, which any() tolerates.
            if (language == LanguageHint.AUTO) addAll(SpeechLocale.all)
        }
        val installed = withContext(dispatcher) {
            acceptable.any { systemSpeech.status(it) == SystemSpeechStatus.INSTALLED }
        }
        // The entry reads as SYSTEM_SPEECH followed by the locale.
        return if (installed) emptyList() else listOf("$SYSTEM_SPEECH$locale")
    }

    /** The engine that will actually serve: the selection, with its fallback. */
    private fun kind(): TranscriptionEngineKind = effectiveEngine(engineKind(), systemSpeech)

    private fun catalog() = SpeechModels.catalog(kind())

    override suspend fun embedder(): SpeakerEmbedder? = loadedEmbedder.await()

    // A new detector is built on every call, and this throws when the silero model file is absent.
    override fun newDetector(): SpeechDetector {
        val model = locator.file(SpeechModels.silero)
        if (!model.isFile) throw SpeechModelsUnavailable("missing ${model.path}")
        return WindowedSpeechDetector(SileroVadModel(model.path, vadSettings), vadSettings.windowSize)
    }

    companion object {
        /**
         * The [SpeechRuntimeState.Missing] entry for the platform recognizer.
         * The locale follows.
         */
        const val SYSTEM_SPEECH = "system-speech:"
    }
}
