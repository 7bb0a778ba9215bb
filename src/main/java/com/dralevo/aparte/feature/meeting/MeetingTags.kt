/*
 * Holds only compile-time string constants, one per element of the conversation area, so that
 * screen code and tests can share one value for each element. Because each is a const val, it is
 * inlined where used. Each value must stay distinct so that a lookup by tag finds one kind of
 * element.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Os rótulos de teste da área de conversa.
 */
@StabilityInferred(parameters = 1)
object MeetingTags {
    const val TRANSCRIPT = "live-transcript"
    const val BADGE = "speaker-badge"
    const val MY_BADGE = "my-speaker-badge"
    const val AVATAR = "speaker-avatar"
    const val MY_AVATAR = "my-speaker-avatar"
    const val REVIEW = "speaker-review"
    const val SPEAKING = "speaking-time"
    const val SENSITIVE = "sensitive-alert"
    const val PEOPLE = "speaker-count"
    const val HEADER = "meeting-header"

    /** A fala destacada. */
    const val FOCUSED = "focused-sentence"

    /** A resposta destacada inteira. */
    const val FOCUSED_BUBBLE = "focused-bubble"
    const val NAME = "speaker-name"
    const val RECOGNIZED = "speaker-recognized"
    const val VOICE_NOTE = "speaker-voice-note"
    const val CONTINUATION = "speech-continuation"
    const val NEWEST = "jump-to-newest"
}
