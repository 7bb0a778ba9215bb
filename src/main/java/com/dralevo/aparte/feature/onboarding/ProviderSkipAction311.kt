package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.skipProvider(); holds nothing but the presenter reference.
 */
internal class ProviderSkipAction311(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.skipProvider()
}
