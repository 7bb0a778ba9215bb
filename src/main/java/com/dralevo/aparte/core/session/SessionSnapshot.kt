package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.SourceKind

/** A read-only view of the session. */
data class SessionSnapshot(
    val state: RecordingState = RecordingState.Idle,
    val startedAtEpochMs: Long? = null,
    val elapsedMs: Long = 0,
    val levels: Map<SourceKind, Float> = emptyMap(),
    val sentences: List<LiveSentence> = emptyList(),
    val queue: QueueStatus = QueueStatus(),
    /** How long the system audio has been silent. */
    val systemSilentMs: Long = 0,
    /** Speaker ids that have spoken so far. */
    val speakers: List<Int> = emptyList(),
    /** A speaker asking to be named, if any. */
    val review: SpeakerReview? = null,
    /** Why the session stopped by itself, when it did. */
    val autoStop: AutoStopNotice? = null,
    /** Voice readiness, keyed by live speaker id. */
    val voices: Map<Int, VoiceReadiness> = emptyMap(),
)
