package com.dralevo.aparte.feature.settings

/**
 * Passes every new editor text to presenter.change exactly as received.
 */
internal class EditorChangeAction(
    private val presenter: CustomizationsPresenter,
) : (String) -> Unit {
    override fun invoke(text: String) {
        presenter.change(text)
    }
}
