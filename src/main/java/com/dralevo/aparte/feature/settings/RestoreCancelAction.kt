package com.dralevo.aparte.feature.settings

/**
 * Ends in presenter.cancel(), the same call the editor's cancel actions make.
 */
internal class RestoreCancelAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.cancel()
    }
}
