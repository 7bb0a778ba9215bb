package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.pause(); holds nothing but the presenter reference.
 */
internal class ModelsPauseAction541(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.pause()
}
