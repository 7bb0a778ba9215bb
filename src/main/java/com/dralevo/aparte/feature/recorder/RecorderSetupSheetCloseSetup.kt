/*
 * Wraps the presenter as a no-argument function that calls closeSetup on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetCloseSetup(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.closeSetup() }
}
