package com.dralevo.aparte.feature.settings

/** Suspending operation that does nothing. */
internal object NoopSuspend {
    /**
     * Completes immediately without suspending and has no side effects.
     */
    suspend fun run() = Unit
}
