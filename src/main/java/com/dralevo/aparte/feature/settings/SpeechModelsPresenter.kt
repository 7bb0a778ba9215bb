package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Presents the on-device speech models: download, the per-language transcription picker,
 * verification, storage accounting and removal. Observes [ModelInstaller] and the optional
 * [TranscriptionChoice] and projects them into [SpeechModelsUiState].
 */
class SpeechModelsPresenter(
    private val installer: ModelInstaller,
    private val runtime: SpeechRuntime,
    control: RecorderControl,
    private val scope: CoroutineScope,
    private val choice: TranscriptionChoice? = null,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /**
     * Seeded synchronously from the installer's current values, so the first value collectors see
     * is already populated.
     */
    private val _state = MutableStateFlow(
        SpeechModelsUiState(
            install = installer.state.value,
            rows = rows(),
            parakeetDownloaded = parakeetDownloaded(),
        ),
    )
    val state: StateFlow<SpeechModelsUiState> = _state.asStateFlow()

    // Languages the user asked to download from this screen.
    private val requested = mutableSetOf<String>()

    init {
        scope.launch {
            installer.state.collect { install ->
                _state.update { it.copy(install = install, rows = rows(), parakeetDownloaded = parakeetDownloaded()) }
                // A finished download is reported by the app's own analytics watch on the installer,
                // which counts only installs it saw downloading.
                if (install is InstallState.Installed) {
                    // Storage figures are refreshed only once an install completes, not on every
                    // progress update.
                    sizes()
                }
            }
        }
        scope.launch {
            // Mirrors the recording flag that downloadLanguage checks before starting an install.
            control.snapshot.map { it.state.active }.distinctUntilChanged().collect { r -> _state.update { it.copy(recording = r) } }
        }
        choice?.let { c ->
            scope.launch {
                c.state.collect { cs ->
                    _state.update {
                        it.copy(transcription = cs)
                    }
                    // Register only a language this user requested, once it has been placed.
                    if (c.engine == TranscriptionEngineKind.APPLE) {
                        // The selected locale must both be in this screen's requested set and
                        // already be downloaded.
                        cs.locale.takeIf { it in requested && SpeechModels.isAppleDownloaded(it) }?.let { loc ->
                            installer.registerAppleLanguage(SpeechModels.languageCode(loc))
                        }
                    }
                    // Track a requested Apple language once the placed state shows it.
                    val names = SpeechModels.appleLanguages.filter { (l, _) -> l in requested && cs.languages.any { it.locale == l && it.ready } }.map { it.second }
                    _state.update { it.copy(appleDownloaded = names) }
                    // Reconcile the assets manifest whenever Parakeet is not the active engine.
                    if (c.engine != TranscriptionEngineKind.PARAKEET) runCatching { installer.compact() }
                }
            }
        }
    }

    /**
     * Installer assets whose check throws appear as not installed; bundled models are always
     * listed as installed and essential.
     */
    private fun rows() = installer.assets.map { SpeechModelRow(it, runCatching { installer.installed(it) }.getOrDefault(false)) } +
        SpeechModels.bundled.map { SpeechModelRow(it, installed = true, bundled = true) }

    /** True only when every Parakeet download is installed; a failed check counts as not installed. */
    private fun parakeetDownloaded(): Boolean =
        SpeechModels.catalog(TranscriptionEngineKind.PARAKEET).downloads.all { a -> runCatching { installer.installed(a) }.getOrDefault(false) }

    private fun sizes() {
        // Either figure becomes null when its query fails, rather than aborting the refresh.
        val used = runCatching { installer.usedBytes() }.getOrNull()
        val free = runCatching { installer.freeBytes() }.getOrNull()
        _state.update { it.copy(rows = rows(), usedBytes = used, freeBytes = free, parakeetDownloaded = parakeetDownloaded()) }
    }

    fun refresh() {
        choice?.refresh()
        scope.launch {
            // Sizes are read only after check() returns, so they reflect its result.
            installer.check()
            sizes()
        }
    }

    fun download() {
        if (_state.value.busy) return // ignore while busy
        // Clears the previous verification result before a new download.
        _state.update { it.copy(broken = null) }
        installer.start()
    }

    fun pause() {
        installer.pause()
    }

    /** Engine picker; ignored while busy. */
    fun selectEngine(kind: TranscriptionEngineKind) {
        if (_state.value.busy) return
        choice?.select(kind)
    }

    /** Starts the download of one additional language. */
    fun downloadLanguage(locale: String) {
        if (_state.value.recording) return // never start an install mid-session
        // The locale is recorded before the install starts, so the choice collector can register
        // it once placed. With no choice this does nothing.
        choice?.let { c -> requested.add(locale); c.installLanguage(locale) }
    }

    /** Verifies the installed model files; releases the runtime if any are broken. */
    fun verify() {
        if (_state.value.busy || _state.value.install !is InstallState.Installed) return
        _state.update { it.copy(verifying = true, broken = null) }
        scope.launch {
            // A failed check reports nothing broken rather than fabricating corruption.
            val repaired = runCatching { installer.verify() }.getOrElse { emptyList() }
            if (repaired.isNotEmpty()) runtime.release() // loaded state no longer matches disk
            // checking is cleared on every path, since a failed verify yields an empty list
            // instead of throwing.
            _state.update { it.copy(verifying = false, broken = repaired) }
            sizes()
        }
    }

    fun startRemove() {
        // Not while busy or downloading.
        _state.update { if (it.busy || it.install is InstallState.Downloading) it else it.copy(removing = true) }
    }

    fun cancelRemove() {
        _state.update { it.copy(removing = false) }
    }

    fun confirmRemove() {
        if (!_state.value.removing || _state.value.busy) return
        _state.update { it.copy(broken = null, removing = false) }
        scope.launch {
            installer.remove()
            // The runtime is released after removal, as its loaded models no longer match disk.
            runtime.release()
            sizes()
        }
    }
}
