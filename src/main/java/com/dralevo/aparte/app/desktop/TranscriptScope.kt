package com.dralevo.aparte.app.desktop

/** Name of the transcript window's scope. */
internal object TranscriptScope {
    /**
     * Same string as TranscriptLayoutTags.ROOT, though the two constants are kept separately.
     */
    const val NAME: String = "transcript-window"
}
