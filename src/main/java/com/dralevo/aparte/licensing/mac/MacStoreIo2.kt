package com.dralevo.aparte.licensing.mac

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native store calls block, so io moves them off suspending callers' threads.
 */
class MacStore {

    /** Runs a blocking native-store call off the caller's thread. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
