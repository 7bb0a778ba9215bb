/*
 * Wraps the presenter as a no-argument function that calls goToActive on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class BusySheetGoToActive(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.goToActive() }
}
