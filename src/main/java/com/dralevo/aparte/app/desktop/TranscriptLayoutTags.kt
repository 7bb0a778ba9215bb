/*
 * Holds fixed string tags naming parts of the transcript window, such as its root, title, recorder
 * and empty state.
 */
package com.dralevo.aparte.app.desktop

object TranscriptLayoutTags {
    const val ROOT = "transcript-window"
    const val TITLE = "transcript-title"
    const val MORE = "transcript-more"
    const val RECORDER = "transcript-recorder"
    const val EMPTY = "transcript-empty"
    const val RENAME = "transcript-rename"
}
