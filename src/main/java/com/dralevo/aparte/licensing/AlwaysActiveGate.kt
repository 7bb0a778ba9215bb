/*
 * Supplies an entitlement gate whose state is ACTIVE from creation and never changes.
 */
package com.dralevo.aparte.licensing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default gate: always ACTIVE.
 */
class AlwaysActiveGate : EntitlementGate {
    /**
     * No reference to the mutable flow is kept, so nothing can emit another value.
     */
    override val state: StateFlow<EntitlementState> =
        MutableStateFlow(EntitlementState.ACTIVE).asStateFlow()

    /**
     * Refreshing does nothing.
     */
    override suspend fun refresh() = Unit
}
