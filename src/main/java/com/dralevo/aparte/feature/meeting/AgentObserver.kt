package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.storage.AgentRepository

internal class AgentObserver(
    private val repository: AgentRepository,
    private val presenter: AssistantPresenter,
) {
    /**
     * Suspends while the repository flow keeps emitting. Each list replaces the previous one.
     */
    suspend fun observe() {
        repository.observe()
            .collect(AgentListCollector(presenter))
    }
}
