package com.dralevo.aparte.feature.settings

/**
 * Ends in presenter.save(), the same call EditorSaveAction makes.
 */
internal class EditorSaveDefaultAction(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.save()
    }
}
