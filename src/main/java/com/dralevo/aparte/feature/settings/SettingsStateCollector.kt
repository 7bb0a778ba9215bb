package com.dralevo.aparte.feature.settings

import kotlinx.coroutines.flow.update

class SettingsStateCollector(private val presenter: SettingsPresenter) : kotlinx.coroutines.flow.FlowCollector<SettingsUiState> {
    /**
     * Takes only the connection and model fields from next and keeps the rest of the current
     * state.
     */
    override suspend fun emit(next: SettingsUiState) = presenter._state.update { it.copy(connections = next.connections,
        models = next.models, defaultModel = next.defaultModel, skillModels = next.skillModels) }
}
