/*
 * Wraps the presenter as a String-taking function that passes its argument unchanged to setName.
 */
package com.dralevo.aparte.feature.recorder

private class RecorderSetupSheetSetName(private val presenter: RecorderPresenter) : (String) -> Unit {
    override fun invoke(name: String) { presenter.setName(name) }
}
