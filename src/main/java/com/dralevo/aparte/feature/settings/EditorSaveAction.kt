package com.dralevo.aparte.feature.settings

/**
 * Ends in presenter.save(), the same call EditorSaveDefaultAction makes.
 */
internal class EditorSaveAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.save()
    }
}
