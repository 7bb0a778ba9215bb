package com.dralevo.aparte.core.diarization

/**
 * A contiguous run of speech between [start] and [end]; [length] is
 * `end - start`.
 */
data class SpeechSpan(
    val start: Long,
    val end: Long,
) {
    /**
     * Negative when end precedes start; ordering is not checked here.
     */
    val length: Long get() = end - start
}
