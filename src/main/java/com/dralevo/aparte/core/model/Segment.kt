package com.dralevo.aparte.core.model

/**
 * A transcribed segment of a meeting.
 *
 * [seq] is the segment ordinal within the meeting. [startMs]/[endMs] locate
 * the segment in milliseconds.
 * [original] is non-null exactly when the segment has been edited; [edited]
 * is its derived convenience flag.
 */
data class Segment(
    val id: Long,
    val meetingId: MeetingId,
    val seq: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    /**
     * The segment's word timings.
     */
    val words: List<TimedWord>,
    /**
     * Which lane this segment came from, so the transcript view can render
     * "You" vs "Them".
     */
    val source: SourceKind,
    /**
     * Which speaker this segment was matched to, or null when unmatched.
     * See [speakerSource] for how it was decided.
     */
    val speakerId: Long? = null,
    /**
     * How [speakerId] was decided: [SpeakerSource.AUTO] (automatic match)
     * or [SpeakerSource.USER] (explicit user confirmation).
     */
    val speakerSource: SpeakerSource? = null,
    /**
     * The pre-edit text. Non-null exactly when this segment has been edited.
     */
    val original: String? = null,
    /**
     * The transcription-engine model id that last replaced this line's text,
     * or null if it still shows the model's own words.
     */
    val editedModel: String? = null,
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * copy and toString, and can never disagree with original; clearing original through copy
     * clears this flag too.
     */
    val edited: Boolean
        get() = original != null
}
