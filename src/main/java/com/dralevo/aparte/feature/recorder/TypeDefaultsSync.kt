package com.dralevo.aparte.feature.recorder

import kotlinx.coroutines.flow.Flow

/** Keeps the presenter's per-type default-group map live. */
internal class TypeDefaultsSync(private val typeGroups: Flow<Map<String, Long>>, private val presenter: RecorderPresenter) {
    suspend fun run() {
        // Suspends until the flow completes; each emitted map replaces the previous one.
        typeGroups.collect(TypeDefaultsSyncCollector(presenter))
    }

}
