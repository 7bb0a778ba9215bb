package com.dralevo.aparte.app.desktop

/** Test tags [LivePill] attaches. */
object LivePillTags {
    /**
     * testTag attaches this value, so any lookup by tag must use it unchanged.
     */
    const val PILL = "live-pill"
}
