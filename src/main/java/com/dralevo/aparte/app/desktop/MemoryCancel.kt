/*
 * Lets MemoryPresenter's cancel be handed over as a plain no-argument function value.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.settings.MemoryPresenter

/** Forwards to [MemoryPresenter.cancel]. */
internal class MemoryCancel(
    private val presenter: MemoryPresenter,
) : () -> Unit {
    override fun invoke() = presenter.cancel()
}
