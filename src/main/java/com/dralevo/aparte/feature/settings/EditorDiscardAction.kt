package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.discard() with no arguments.
 */
internal class EditorDiscardAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.discard()
    }
}
