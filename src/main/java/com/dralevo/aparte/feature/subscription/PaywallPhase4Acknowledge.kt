package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-four acknowledgement to the presenter; it holds no other state.
 */
internal class PaywallPhase4Acknowledge(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.acknowledge()
    }
}
