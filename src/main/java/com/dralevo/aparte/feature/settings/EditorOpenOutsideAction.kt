package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.openOutside() with no arguments.
 */
internal class EditorOpenOutsideAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.openOutside()
    }
}
