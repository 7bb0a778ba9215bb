package com.dralevo.aparte.feature.settings

internal class ConnectSheetSetKey(private val presenter: SettingsPresenter) : (String) -> Unit {
    /**
     * Forwards the key exactly as given, with no trimming or checks here.
     */
    override fun invoke(key: String) {
        presenter.setKey(key)
    }
}
