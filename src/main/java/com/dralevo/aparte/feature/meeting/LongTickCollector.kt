package com.dralevo.aparte.feature.meeting

import kotlinx.coroutines.flow.FlowCollector

internal class LongTickCollector(
    private val presenter: AssistantPresenter,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Runs publish before showCards on every tick. The tick value is unused.
        presenter.publish()
        presenter.showCards()
    }
}
