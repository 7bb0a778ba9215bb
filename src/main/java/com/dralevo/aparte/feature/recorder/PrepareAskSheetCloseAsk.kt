/*
 * Wraps the presenter as a no-argument function that calls closeAsk on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class PrepareAskSheetCloseAsk(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.closeAsk() }
}
