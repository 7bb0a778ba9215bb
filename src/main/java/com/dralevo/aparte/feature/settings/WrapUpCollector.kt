package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.AssistantSettings
import kotlinx.coroutines.flow.update

class WrapUpCollector(private val presenter: SettingsPresenter) : kotlinx.coroutines.flow.FlowCollector<String?> {
    /**
     * A null value means nothing is stored, and AssistantSettings.wrapUp decides its meaning.
     */
    override suspend fun emit(value: String?) = presenter._state.update { it.copy(saveWrapUpOffer = AssistantSettings.wrapUp(value)) }
}
