package com.dralevo.aparte.licensing.mac

import com.dralevo.aparte.licensing.ReviewRequester

/**
 * Asks the store for a review prompt over [window]; any failure is ignored.
 */
internal class MacReview(
    private val window: String,
    private val bridge: StoreBridge = NativeStoreBridge,
) : ReviewRequester {

    /**
     * Bridge exceptions are swallowed, so a failed review prompt never reaches the caller.
     */
    override fun request() {
        runCatching { bridge.requestReview(window) }
    }
}
