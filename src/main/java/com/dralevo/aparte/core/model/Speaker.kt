package com.dralevo.aparte.core.model

/**
 * A speaker within a meeting.
 *
 * [ordinal] is the "Speaker N" display default; [name], once set, replaces
 * it for display. [colorIndex] selects the speaker's palette colour.
 */
data class Speaker(
    val id: Long,
    val meetingId: MeetingId,
    val ordinal: Int,
    val colorIndex: Int,
    val name: String? = null,
    /** A guessed name offered back to the user to confirm. Null until
     *  suggested. */
    val suggestion: NameSuggestion? = null,
    /** Names the user rejected for this speaker. */
    val rejectedNames: List<String> = emptyList(),
    /** How [name] got set. Derived into [recognized] below. */
    val nameSource: NameSource? = null,
    /**
     * The voice profile this speaker was linked to, or `null` when not
     * linked.
     */
    val profileId: Long? = null,
) {
    /**
     * True when [name] is set and was set by [NameSource.VOICE] recognition.
     */
    val recognized: Boolean
        get() = name != null && nameSource == NameSource.VOICE
}
