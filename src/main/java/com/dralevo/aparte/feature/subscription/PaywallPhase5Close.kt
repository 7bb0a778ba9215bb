package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-five close action to the presenter; it holds no state.
 */
internal class PaywallPhase5Close(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.close()
    }
}
