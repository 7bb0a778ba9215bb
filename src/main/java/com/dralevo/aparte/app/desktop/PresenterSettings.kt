/*
 * Adapts the settings, recording-settings, speech-model and user-memory presenters to
 * ChatSettings. Nothing is cached here: each getter reads its presenter's current state value at
 * call time. Each setter forwards straight to a presenter method, except memory and learning,
 * whose writes are launched in scope.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.MemoryState
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.RecordingSettingsState
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsUiState
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.SpeechModelsUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Chat settings backed by the existing presenters:
 * - models / default model → [SettingsPresenter];
 * - transcription engine → [SpeechModelsPresenter];
 * - language / floating bar → [RecordingSettingsPresenter];
 * - wrap-up → [SettingsPresenter];
 * - memory / learning → [UserMemory]; writes are launched in [scope].
 */
internal class PresenterSettings(
    private val settings: SettingsPresenter,
    private val recordingSettings: RecordingSettingsPresenter,
    private val speech: SpeechModelsPresenter,
    private val userMemory: UserMemory,
    private val scope: CoroutineScope,
) : ChatSettings {
    /**
     * The list is read fresh from settings state, so it changes whenever the presenter publishes
     * new models.
     */
    override val models: List<ModelOption> get() = settings.state.value.models
    override var defaultModel: ModelChoice?
        get() = settings.state.value.defaultModel
        set(value) {
            // Assigning null is ignored, so a later read still returns the previous default rather
            // than null.
            value?.let { settings.setDefaultModel(it.connectionId, it.modelId) }
        }

    override val appleOffered: Boolean get() = speech.state.value.transcription.offered
    override val recording: Boolean get() = speech.state.value.recording
    override var engine: TranscriptionEngineKind
        get() = speech.state.value.transcription.engine
        set(value) = speech.selectEngine(value)

    override var language: LanguageHint
        get() = recordingSettings.state.value.language
        set(value) = recordingSettings.setLanguage(value)

    override var floatingBar: Boolean
        get() = recordingSettings.state.value.bar.show
        set(value) = recordingSettings.setBarShown(value)

    override var wrapUp: Boolean
        get() = settings.state.value.wrapUp
        set(value) = settings.setWrapUp(value)

    /**
     * The setter returns before setEnabled runs, so reading memory right after a write may still
     * give the old value until userMemory's state updates.
     */
    override var memory: Boolean
        get() = userMemory.state.value.enabled
        set(value) { scope.launch { userMemory.setEnabled(value) } }

    /**
     * Each write launches its own coroutine, and nothing here orders two quick writes, so the
     * later call is not guaranteed to be the value that ends up stored.
     */
    override var learning: Boolean
        get() = userMemory.state.value.learning
        set(value) { scope.launch { userMemory.setLearning(value) } }
}
