/*
 * Wraps the presenter as a no-argument function that calls recordNow on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class PrepareAskSheetRecordNow(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.recordNow() }
}
