package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.storage.ConnectionRepository
import kotlinx.coroutines.flow.combine

internal class ModelsObserver(
    private val connections: ConnectionRepository,
    private val keys: List<String>,
    private val presenter: AssistantPresenter,
) {
    /**
     * Each key's setting is observed on its own. combine waits until every flow has emitted once,
     * then re-emits on any change.
     */
    suspend fun observe() {
        presenter.settings
            .let { settings ->
                combine(
                    connections.observeConnections(),
                    combine(keys.map { settings.observe(it) }) { it.toList() },
                    ModelsCombiner(keys, presenter)::invoke,
                )
            }
            .collect(ModelsCollector(presenter))
    }
}
