package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-three retry to the presenter, the same call as phase two.
 */
internal class PaywallPhase3Retry(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.retry()
    }
}
