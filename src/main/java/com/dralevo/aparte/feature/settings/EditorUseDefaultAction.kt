package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.useDefault() with no arguments.
 */
internal class EditorUseDefaultAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.useDefault()
    }
}
