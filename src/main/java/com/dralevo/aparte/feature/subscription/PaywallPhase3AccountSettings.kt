package com.dralevo.aparte.feature.subscription

/**
 * Forwards the phase-three account-settings action to the presenter; it holds no state.
 */
internal class PaywallPhase3AccountSettings(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.accountSettings()
    }
}
