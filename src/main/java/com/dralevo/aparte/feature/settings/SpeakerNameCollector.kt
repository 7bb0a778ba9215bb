package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.SpeakerNameSettings
import kotlinx.coroutines.flow.update

class SpeakerNameCollector(private val presenter: SettingsPresenter) : kotlinx.coroutines.flow.FlowCollector<String?> {
    /**
     * A null value means nothing is stored, and SpeakerNameSettings.enabled decides its meaning.
     */
    override suspend fun emit(value: String?) = presenter._state.update { it.copy(askSpeakerName = SpeakerNameSettings.enabled(value)) }
}
