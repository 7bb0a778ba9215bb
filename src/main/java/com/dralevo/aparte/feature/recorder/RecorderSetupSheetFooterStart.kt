/*
 * Wraps the presenter as a no-argument function that calls start, the same call as the other start
 * wrappers.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetFooterStart(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.start() }
}
