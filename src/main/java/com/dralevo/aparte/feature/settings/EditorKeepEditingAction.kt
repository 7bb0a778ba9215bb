package com.dralevo.aparte.feature.settings

/**
 * Holds no state; each call forwards to presenter.keepEditing() with no arguments.
 */
internal class EditorKeepEditingAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.keepEditing()
    }
}
