package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-four payment check to the presenter; it holds no state.
 */
internal class PaywallPhase4CheckPayment(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.checkPayment()
    }
}
