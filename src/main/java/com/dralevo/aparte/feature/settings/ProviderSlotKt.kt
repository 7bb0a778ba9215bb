package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.StoredConnection

/**
 * The provider rows to show. Every stored connection gets a row of its own under the slot that
 * holds it; a slot with no stored connection gets one empty row only if it is in [available].
 */
internal fun providerRows(
    available: List<ProviderSlot>,
    connections: List<StoredConnection>,
): List<ProviderRow> = ProviderSlot.entries.flatMap { slot ->
    val held = connections.filter(slot::holds)
    // Any stored connection replaces the empty row even when the slot is available; rows follow
    // enum order.
    when {
        held.isNotEmpty() -> held.map { ProviderRow(slot, it) }
        slot in available -> listOf(ProviderRow(slot))
        else -> emptyList()
    }
}
