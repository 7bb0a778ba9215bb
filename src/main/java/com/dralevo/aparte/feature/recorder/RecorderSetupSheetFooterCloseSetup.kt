/*
 * Wraps the presenter as a no-argument function that calls closeSetup, the same call as the other
 * close-setup wrappers.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetFooterCloseSetup(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.closeSetup() }
}
