package com.dralevo.aparte.app.desktop

/**
 * The main window's visibility state (live · visible). `live` = a meeting is recording;
 * `visible` = the window is shown vs hidden. Every transition is a pure function returning the
 * next state, so the close-intent decisions can be tested off-screen.
 */
internal data class MainVisibility(
    val live: Boolean = false,
    val visible: Boolean = true,
) {
    /** The close button quits only when no meeting is live. */
    val quitsOnClose: Boolean get() = !live

    /** Recording state reached the window: going live keeps the visibility as is. */
    fun recording(live: Boolean): MainVisibility =
        if (live) copy(live = true) else MainVisibility()

    /** Hides the window during a meeting — a no-op outside a meeting. */
    fun closed(): MainVisibility = if (live) copy(visible = false) else this

    /** Shows the window again. */
    fun shown(): MainVisibility = copy(visible = true)
}
