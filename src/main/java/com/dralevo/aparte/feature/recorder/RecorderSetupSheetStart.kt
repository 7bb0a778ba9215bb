/*
 * Wraps the presenter as a no-argument function that calls start on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetStart(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.start() }
}
