/*
 * Wraps the presenter as a String-taking function that passes its argument unchanged to
 * setContext.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetSetContext(private val presenter: RecorderPresenter) : (String) -> Unit {
    override fun invoke(context: String) { presenter.setContext(context) }
}
