/*
 * String tags that name the transcript card and its open action.
 */
package com.dralevo.aparte.app.desktop

object TranscriptCardTags {
    const val CARD = "transcript-card"
    const val OPEN = "transcript-card-open"
}
