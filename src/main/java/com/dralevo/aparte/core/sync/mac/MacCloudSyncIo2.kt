package com.dralevo.aparte.core.sync.mac

import kotlinx.coroutines.CoroutineScope

/** Coroutine body of `io`: runs [block] and returns its result. */
internal class MacCloudSyncIo2<T>(
    private val block: () -> T,
) {
    /**
     * The scope is unused; block is not suspending, so it occupies whichever thread runs this.
     */
    suspend operator fun invoke(scope: CoroutineScope): T = block()
}
