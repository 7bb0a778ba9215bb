package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.storage.StoredAgent
import kotlinx.coroutines.flow.FlowCollector

internal class AgentListCollector(
    private val presenter: AssistantPresenter,
) : FlowCollector<List<StoredAgent>> {
    override suspend fun emit(value: List<StoredAgent>) {
        // Disabled agents are dropped before storing. An all-disabled list stores an empty list.
        presenter.agentList = value.filter { it.enabled }
        presenter.publish()
    }
}
