package com.dralevo.aparte.feature.settings

internal class SkillsSetWrapUp(private val presenter: SettingsPresenter) : (Boolean) -> Unit {
    /**
     * Passes the toggle's new Boolean value straight through to the presenter.
     */
    override fun invoke(value: Boolean) {
        presenter.setWrapUp(value)
    }
}
