package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-two retry to the presenter and holds no other state.
 */
internal class PaywallPhase2Retry(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.retry()
    }
}
