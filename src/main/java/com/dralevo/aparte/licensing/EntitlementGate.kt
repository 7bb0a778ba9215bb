package com.dralevo.aparte.licensing

import kotlinx.coroutines.flow.StateFlow

/**
 * The single entitlement seam. See `AlwaysActiveGate`.
 */
interface EntitlementGate {
    /**
     * Collectors get the current value at once, then only distinct changes.
     */
    val state: StateFlow<EntitlementState>

    /** Re-check entitlement. */
    suspend fun refresh()
}
