package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.download(); holds nothing but the presenter reference.
 */
internal class ModelsDownloadAction531(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.download()
}
