package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.next(); holds nothing but the presenter reference.
 */
internal class ModelsNextAction511(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.next()
}
