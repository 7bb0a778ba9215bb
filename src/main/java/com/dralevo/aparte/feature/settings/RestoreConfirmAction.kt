package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.restore() with no arguments.
 */
internal class RestoreConfirmAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.restore()
    }
}
