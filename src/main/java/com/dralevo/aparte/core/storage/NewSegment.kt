package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.model.TimedWord

/**
 * One transcript segment to be persisted, with its timed [words] and optional speaker
 * attribution.
 */
data class NewSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<TimedWord>,
    val source: SourceKind,
    /** Speaker for the whole segment, null if unattributed. */
    val speakerId: Long? = null,
    /** Origin of [speakerId], null when it's null. */
    val speakerSource: SpeakerSource? = null,
)
