package com.dralevo.aparte.feature.meeting

import kotlinx.coroutines.flow.FlowCollector

/** Hands each rebuilt state to the presenter and redraws its cards. */
internal class AssistantShownCollector(
    private val presenter: AssistantPresenter,
) : FlowCollector<AssistantPresenter.Shown> {
    override suspend fun emit(shown: AssistantPresenter.Shown) {
        // The state is replaced before the redraw, so the cards are drawn from this emission.
        presenter.shown = shown
        presenter.showCards()
    }
}
