package com.dralevo.aparte.feature.settings

/**
 * Also ends in presenter.cancel(); it is not a separate cancel path.
 */
internal class EditorCancelDefaultAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.cancel()
    }
}
