package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.waitlist(); holds nothing but the presenter reference.
 */
internal class BetaWaitlistAction211(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.waitlist()
}
