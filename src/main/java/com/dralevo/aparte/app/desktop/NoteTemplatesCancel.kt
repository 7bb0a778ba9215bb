/*
 * Exposes NoteTemplatesPresenter's cancel as a () -> Unit, so it can serve wherever such a
 * callback is taken.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter

/** Forwards to [NoteTemplatesPresenter.cancel]. */
internal class NoteTemplatesCancel(
    private val presenter: NoteTemplatesPresenter,
) : () -> Unit {
    override fun invoke() = presenter.cancel()
}
