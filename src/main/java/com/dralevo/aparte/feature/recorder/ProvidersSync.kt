package com.dralevo.aparte.feature.recorder

import kotlinx.coroutines.flow.Flow

/** Keeps the composer's readiness flag in the presenter's state live from the providers flow. */
internal class ProvidersSync(private val providers: Flow<Boolean>, private val presenter: RecorderPresenter) {
    suspend fun run() {
        // Suspends until the providers flow completes; cancel the caller to stop.
        providers.collect(ProvidersSyncCollector(presenter))
    }

}
