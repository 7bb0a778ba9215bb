package com.dralevo.aparte.feature.settings

/**
 * Function object for the remove sheet; each call cancels the pending removal.
 */
internal class RemoveSheetCancel(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.cancelRemove()
    }
}
