/*
 * Wraps CustomizationsPresenter's cancel as a () -> Unit value, for code that expects a
 * no-argument callback.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.settings.CustomizationsPresenter

/** Forwards to [CustomizationsPresenter.cancel]. */
internal class CustomizationsCancel(
    private val presenter: CustomizationsPresenter,
) : () -> Unit {
    override fun invoke() = presenter.cancel()
}
