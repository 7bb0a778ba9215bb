package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ui.security.PinFormPresenter

/**
 * Usable wherever a no-argument callback is expected; each call turns off Touch ID.
 */
class PinDisableTouchIdAction(private val presenter: PinFormPresenter) : () -> Unit {
    override fun invoke() {
        presenter.disableTouchId()
    }
}
