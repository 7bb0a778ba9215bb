package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.EgressKind

internal class SharingLogSetEgressFilter(private val presenter: SettingsPresenter) : (EgressKind?) -> Unit {
    /**
     * A null kind is passed through unchanged rather than dropped here.
     */
    override fun invoke(kind: EgressKind?) {
        presenter.setEgressFilter(kind)
    }
}
