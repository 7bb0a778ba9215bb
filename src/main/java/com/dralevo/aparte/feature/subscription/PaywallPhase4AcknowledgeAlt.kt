package com.dralevo.aparte.feature.subscription

/**
 * Makes the same presenter call as PaywallPhase4Acknowledge, in a separate class.
 */
internal class PaywallPhase4AcknowledgeAlt(private val presenter: PaywallPresenter) : () -> Unit {
    override fun invoke() {
        presenter.acknowledge()
    }
}
