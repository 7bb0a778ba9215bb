package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence

/**
 * A turn in the meeting: consecutive sentences from one speaker in one channel
 * that read as a single thought — speaker turns and real pauses break bubbles
 * apart (see [Bubbles.group]).
 */
data class Bubble(
    val channel: SourceKind,
    /** Only non-null for the system channel — the mic is the user, always. */
    val speaker: Int?,
    val sentences: List<LiveSentence>,
    /** Whether this bubble continues a thought started in the previous one. */
    val continues: Boolean = false,
) {
    /** The key of the first sentence. */
    val key: String get() = sentences.first().key
    /**
     * Gluing pieces keeps the first sentence's start, so this is where the SPAN_MS limit in
     * grouping counts from.
     */
    val startMs: Long get() = sentences.first().startMs

    /** Distinct segment ids of the final sentences. */
    val segmentIds: List<Long>
        get() = sentences.filter { it.final }.mapNotNull { it.segmentId }.distinct()

    /** The first recognized name, only for a system-channel speaker. */
    val personName: String?
        get() = sentences.firstNotNullOfOrNull { it.name }
            ?.takeIf { channel == SourceKind.SYSTEM && speaker != null }

    /** The badge letters: the user for the mic, the voice's initials when
     *  known, else the speaker number. */
    val badge: String
        get() = when {
            // The mic always gets the user badge, even when a name or speaker number is present.
            channel == SourceKind.MICROPHONE -> MeetingStrings.YOU_BADGE
            else -> personName?.let { MeetingStrings.initials(it) }
                ?: speaker?.let { "P$it" }
                ?: MeetingStrings.MEETING_BADGE
        }

    /** Color slot of a system-channel speaker; null otherwise. */
    val colorIndex: Int?
        get() = speaker?.takeIf { channel == SourceKind.SYSTEM }
            ?.let { (it - 1).mod(Bubbles.COLORS) }

    /**
     * Without a recognized name, the label comes from the first sentence alone.
     */
    val name: String get() = personName ?: MeetingStrings.speaker(sentences.first())
    /**
     * A recognized flag only counts when a system-channel person name exists, so mic bubbles are
     * never recognized.
     */
    val recognized: Boolean get() = personName != null && sentences.any { it.recognized }

    /** The spoken name — a recognized person gets ", recognized" appended. */
    val spokenName: String
        get() = if (recognized) "$name, ${MeetingStrings.RECOGNIZED}" else name
}
