/*
 * Pairs a settings provider slot with the stored connection it shows.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.StoredConnection

/**
 * A null connection marks an available slot's one empty row.
 */
data class ProviderRow(
    val slot: ProviderSlot,
    val connection: StoredConnection? = null,
)
