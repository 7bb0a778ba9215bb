package com.dralevo.aparte.feature.settings

/**
 * Function object for the remove sheet; each call confirms the pending removal.
 */
internal class RemoveSheetConfirm(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.confirmRemove()
    }
}
