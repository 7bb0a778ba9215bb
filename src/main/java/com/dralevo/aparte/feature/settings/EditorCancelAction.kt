package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.cancel(), shared by other cancel actions.
 */
internal class EditorCancelAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.cancel()
    }
}
