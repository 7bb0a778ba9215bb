package com.dralevo.aparte.feature.settings

/**
 * Function object for the pane; each call runs the presenter's back action.
 */
internal class SettingsPaneBack(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.back()
    }
}
