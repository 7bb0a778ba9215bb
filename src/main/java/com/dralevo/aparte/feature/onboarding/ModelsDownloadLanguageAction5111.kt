package com.dralevo.aparte.feature.onboarding

/**
 * Forwards each invocation to presenter.downloadLanguage(); holds nothing but the presenter
 * reference.
 */
internal class ModelsDownloadLanguageAction5111(private val presenter: OnboardingPresenter) : () -> Unit {
    override fun invoke() = presenter.downloadLanguage()
}
