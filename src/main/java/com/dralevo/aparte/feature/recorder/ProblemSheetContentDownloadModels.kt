/*
 * Wraps the presenter as a no-argument function that calls downloadModels on each invocation.
 */
package com.dralevo.aparte.feature.recorder

private class ProblemSheetContentDownloadModels(private val presenter: RecorderPresenter) : () -> Unit {
    override fun invoke() { presenter.downloadModels() }
}
