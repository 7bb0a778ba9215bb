/*
 * Wraps the presenter as a no-argument function that calls showPermissions on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class ProblemSheetContentShowPermissions(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.showPermissions() }
}
