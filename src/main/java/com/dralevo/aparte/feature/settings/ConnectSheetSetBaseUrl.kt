package com.dralevo.aparte.feature.settings

internal class ConnectSheetSetBaseUrl(private val presenter: SettingsPresenter) : (String) -> Unit {
    /**
     * Forwards the url exactly as given, with no trimming or checks here.
     */
    override fun invoke(url: String) {
        presenter.setBaseUrl(url)
    }
}
