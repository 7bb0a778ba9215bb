package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.model.NameSuggestion
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.model.SpeakerSource
import kotlinx.coroutines.flow.Flow

/**
 * Speaker persistence.
 *
 * *Speaker* rows are the per-meeting speaker slots produced by diarization. Segments are
 * attributed to them with [assignSpeaker] or in bulk with [applySpeakers].
 *
 * A speaker's name is set with [nameSpeaker], which records its [NameSource] and an optional
 * profile id.
 */
interface SpeakerStore {

    /** Reactive speaker roster for a meeting. */
    fun observeSpeakers(meetingId: Long): Flow<List<Speaker>>

    /** One-shot variant of [observeSpeakers]. */
    suspend fun speakers(meetingId: Long): List<Speaker>

    /** Create and persist a new speaker; returns the created speaker. */
    suspend fun createSpeaker(meetingId: Long, ordinal: Int, colorIndex: Int): Speaker

    /**
     * Name a speaker (or clear it with a null [name]). [source] defaults to
     * [NameSource.USER]; [profileId] is optional.
     */
    suspend fun nameSpeaker(
        meetingId: Long,
        speakerId: Long,
        name: String?,
        source: NameSource = NameSource.USER,
        profileId: Long? = null
    )

    /** Merge speaker [from] into [into]. */
    suspend fun mergeSpeakers(meetingId: Long, from: Long, into: Long)

    /** Drop unused speaker rows, returning how many were removed. */
    suspend fun pruneSpeakers(meetingId: Long): Int

    /**
     * Attribute transcript segments to a speaker with the given [source].
     * [speakerId] may be null to unattribute.
     */
    suspend fun assignSpeaker(
        segmentIds: List<Long>,
        speakerId: Long?,
        source: SpeakerSource
    )

    /**
     * Apply a whole diarization [layout] over a meeting.
     *
     * @param layout the diarization result.
     * @return ordinal → the persisted [Speaker] for each layout speaker.
     */
    suspend fun applySpeakers(
        meetingId: Long,
        layout: SpeakerLayout
    ): Map<Int, Speaker>

    /**
     * Attach name [suggestions], keyed by [Speaker.id], to a meeting's speakers.
     * Returns the number of speakers updated.
     */
    suspend fun suggestNames(
        meetingId: Long,
        suggestions: Map<Long, NameSuggestion>
    ): Int

    /** Clear the suggestion on one speaker. */
    suspend fun clearNameSuggestion(meetingId: Long, speakerId: Long)

    /** Reject one speaker's outstanding suggestion. */
    suspend fun rejectNameSuggestion(meetingId: Long, speakerId: Long)
}
