package com.dralevo.aparte.feature.settings

/**
 * Function object for the connect sheet; each call cancels the presenter's draft.
 */
internal class ConnectSheetCancelDraft1(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.cancelDraft()
    }
}
