/*
 * Wraps the presenter as a no-argument function that calls prepareMeeting on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class PrepareAskSheetPrepareMeeting(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.prepareMeeting() }
}
