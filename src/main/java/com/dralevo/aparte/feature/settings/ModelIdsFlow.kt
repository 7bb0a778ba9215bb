package com.dralevo.aparte.feature.settings

import kotlinx.coroutines.flow.combine

class ModelIdsFlow(private val flows: Array<kotlinx.coroutines.flow.Flow<String?>>) : kotlinx.coroutines.flow.Flow<List<String?>> {
    /**
     * Emits nothing until every flow has emitted once, and the list keeps array order.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String?>>) = combine(*flows) { it.toList() }.collect(collector)
}
