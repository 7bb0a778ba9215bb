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

/** All capture is 16 kHz mono. */
const val SAMPLE_RATE = 16_000

/**
 * Both conversions multiply before dividing, so inputs beyond about 6.6 days of audio overflow
 * Long.
 */
const val NANOS_PER_SECOND = 1_000_000_000L

/** Sample count to duration, truncating to the nanosecond. */
fun samplesToNanos(samples: Long): Long = samples * NANOS_PER_SECOND / SAMPLE_RATE

/** Duration to sample count, truncating — inverse of [samplesToNanos]. */
fun nanosToSamples(nanos: Long): Long = nanos * SAMPLE_RATE / NANOS_PER_SECOND
