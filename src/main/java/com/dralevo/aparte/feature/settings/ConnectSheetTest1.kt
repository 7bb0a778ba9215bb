package com.dralevo.aparte.feature.settings

/**
 * Function object for the connect sheet; each call runs the presenter's test.
 */
internal class ConnectSheetTest1(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.test()
    }
}
