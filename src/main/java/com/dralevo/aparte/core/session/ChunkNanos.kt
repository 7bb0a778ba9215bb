package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.ContinuousStream

/**
 * Delegates to the stream's nanosAt and holds no state of its own.
 */
internal class ChunkNanos(
    private val stream: ContinuousStream,
) {
    operator fun invoke(
        time: Long,
    ): Long = stream.nanosAt(time)
}
