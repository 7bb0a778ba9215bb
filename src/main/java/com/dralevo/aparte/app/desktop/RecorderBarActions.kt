package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.BarActions
import com.dralevo.aparte.feature.recorder.RecorderPresenter

/**
 * The recording bar's actions: pause, resume and stop go to the [RecorderPresenter]; the others
 * go to the given callbacks, which, apart from [onHide], do nothing by default.
 */
internal class RecorderBarActions(
    private val presenter: RecorderPresenter,
    private val onHide: () -> Unit,
    private val onTranscript: () -> Unit = {},
    private val onOpenApp: () -> Unit = {},
    private val onTyping: (Boolean) -> Unit = {},
    private val onToggleInsights: () -> Unit = {},
    private val onAuto: () -> Unit = {},
) : BarActions {
    // Each action only forwards and keeps no state. Any toggled state must live in the callback,
    // and every toggle reaches it.
    override fun hide() = onHide()
    override fun toggleTranscript() = onTranscript()
    override fun openApp() = onOpenApp()
    // Both true and false go to the same callback, which must handle either.
    override fun typing(active: Boolean) = onTyping(active)
    override fun toggleInsights() = onToggleInsights()
    override fun toggleAuto() = onAuto()
    override fun pause() = presenter.pause()
    override fun resume() = presenter.resume()
    override fun stop() = presenter.stop()
}
