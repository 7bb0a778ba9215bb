package com.dralevo.aparte.feature.settings

/**
 * Ends in presenter.cancel(), the same call as EditorCancelAction and the restore cancel.
 */
internal class EditorCancelEditingAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.cancel()
    }
}
