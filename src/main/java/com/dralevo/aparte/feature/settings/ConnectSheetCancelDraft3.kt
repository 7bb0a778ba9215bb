package com.dralevo.aparte.feature.settings

/**
 * Same forward as the other cancel-draft handlers: one cancelDraft call per invoke.
 */
internal class ConnectSheetCancelDraft3(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.cancelDraft()
    }
}
