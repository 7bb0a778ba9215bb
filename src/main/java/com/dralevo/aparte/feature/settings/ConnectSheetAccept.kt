package com.dralevo.aparte.feature.settings

/**
 * Function object for the connect sheet; each call runs the presenter's accept.
 */
internal class ConnectSheetAccept(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.accept()
    }
}
