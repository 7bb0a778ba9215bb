package com.dralevo.aparte.feature.settings

/**
 * Same forward as the other test handlers: one presenter test call per invoke.
 */
internal class ConnectSheetTest3(private val presenter: SettingsPresenter) : () -> Unit {
    override fun invoke() {
        presenter.test()
    }
}
