package com.dralevo.aparte.feature.meeting

import kotlinx.coroutines.flow.Flow

internal class TickObserver(
    private val flow: Flow<Long>,
    private val presenter: AssistantPresenter,
) {
    /**
     * The tick values are ignored. Each emission only triggers a refresh.
     */
    suspend fun observe() {
        flow.collect(LongTickCollector(presenter))
    }
}
