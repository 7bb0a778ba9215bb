package com.dralevo.aparte.feature.meeting

import kotlinx.coroutines.flow.FlowCollector

internal class ModelsCollector(
    private val presenter: AssistantPresenter,
) : FlowCollector<AssistantPresenter.Models> {
    override suspend fun emit(value: AssistantPresenter.Models) {
        // Models are assigned before publish, so the published state includes them.
        presenter.models = value
        presenter.publish()
    }
}
