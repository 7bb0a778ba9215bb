package com.dralevo.aparte.app.desktop

/**
 * The floating bar's visibility state (live · visible · transcript). `live` = a meeting is
 * recording; the bar shows only then. `transcript` = the feed under the bar is open. Every
 * transition is a pure function returning the next state.
 */
internal data class BarVisibility(
    val live: Boolean = false,
    val visible: Boolean = false,
    val transcript: Boolean = false,
) {
    /** Going live shows the bar when the user keeps it on; the end of a meeting hides it. */
    fun recording(live: Boolean, showBar: Boolean): BarVisibility =
        if (live) copy(live = true, visible = if (this.live) visible else showBar) else BarVisibility()

    /** Shows or hides the bar — a no-op outside a meeting. */
    fun toggled(): BarVisibility = if (live) copy(visible = !visible) else this

    fun hidden(): BarVisibility = copy(visible = false)

    /** An alert brings the bar up during a meeting when the user keeps it on. */
    fun alerted(showBar: Boolean): BarVisibility = if (live && showBar) copy(visible = true) else this

    fun transcriptToggled(): BarVisibility = copy(transcript = !transcript)
}
