/*
 * Wraps the presenter as a no-argument function that calls closeBusy on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class BusySheetCloseBusy(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.closeBusy() }
}
