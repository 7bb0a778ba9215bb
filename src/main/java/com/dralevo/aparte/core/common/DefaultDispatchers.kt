package com.dralevo.aparte.core.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Production dispatchers. The serial ones are *serial*, not pooled guesses. */
object DefaultDispatchers : DispatcherProvider {
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val io: CoroutineDispatcher = Dispatchers.IO

    // One at a time, by construction.
    override val transcription: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1, "transcription")
    /**
     * Each limitedParallelism call creates its own one-at-a-time view. These three queues can run
     * alongside each other while drawing on the shared IO threads.
     */
    override val diarization: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1, "diarization")
    override val database: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1, "database")
}
