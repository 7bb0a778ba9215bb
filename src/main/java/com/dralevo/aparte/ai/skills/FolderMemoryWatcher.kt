package com.dralevo.aparte.ai.skills

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The conductor for folder memory. The learning pass can be woken by anything: one of the [changes]
 * flows emitting, or the slow tick. Each wake waits [settleMs] and then until [idle] reports true
 * before running a pass; failures other than cancellation are swallowed so the watcher keeps going.
 */
class FolderMemoryWatcher(
    private val learning: FolderMemoryLearning,
    private val changes: List<Flow<*>>,
    private val idle: Flow<Boolean>,
    private val scope: CoroutineScope,
    private val settleMs: Long = SETTLE_MS,
    private val tickMs: Long = TICK_MS,
) {
    fun start(): Job =
        scope.launch {
            // Conflated: wakes that arrive while a pass settles or runs collapse into one pending
            // wake, so a burst of changes adds at most one more pass.
            val wake = Channel<Unit>(Channel.CONFLATED)
            // Queues a first pass at start, before any change or tick.
            wake.trySend(Unit)
            changes.forEach { flow -> launch { flow.collect { wake.trySend(Unit) } } }
            launch {
                while (true) {
                    delay(tickMs)
                    wake.trySend(Unit)
                }
            }
            for (ignored in wake) {
                delay(settleMs)
                // Suspends until idle emits true.
                idle.first { it }
                // runCatching also catches cancellation; rethrowing it lets cancelling the
                // returned Job stop this loop.
                runCatching { learning.pass() }
                    .onFailure { if (it is CancellationException) throw it }
            }
        }

    companion object {
        const val SETTLE_MS: Long = 30_000L
        const val TICK_MS: Long = 10 * 60 * 1000L
    }
}
