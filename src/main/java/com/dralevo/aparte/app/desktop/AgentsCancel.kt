/*
 * Lets AgentsPresenter's cancel be passed wherever a plain no-argument callback is expected.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.settings.AgentsPresenter

/** Forwards to [AgentsPresenter.cancel]. */
internal class AgentsCancel(
    private val presenter: AgentsPresenter,
) : () -> Unit {
    override fun invoke() = presenter.cancel()
}
