package com.dralevo.aparte.feature.settings

internal class ProvidersStartAdd(private val presenter: SettingsPresenter) : (ProviderSlot) -> Unit {
    /**
     * Forwards the chosen slot unchanged; the presenter decides what adding means.
     */
    override fun invoke(slot: ProviderSlot) {
        presenter.startAdd(slot)
    }
}
