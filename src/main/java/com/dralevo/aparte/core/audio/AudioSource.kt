package com.dralevo.aparte.core.audio

import com.dralevo.aparte.core.model.SourceKind

import kotlinx.coroutines.flow.Flow

/**
 * A single capture stream emitting [AudioFrame]s.
 */
interface AudioSource {
    val kind: SourceKind
    /**
     * Ends with an AudioSourceException when capture cannot start or continue.
     */
    fun frames(): Flow<AudioFrame>
}
