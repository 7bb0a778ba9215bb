/*
 * Wraps the presenter as a no-argument function that calls dismissProblem on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class ProblemSheetContentDismissProblem(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.dismissProblem() }
}
