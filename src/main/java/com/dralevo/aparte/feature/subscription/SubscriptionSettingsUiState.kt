/*
 * Holds what the subscription settings screen shows: the store status and products, an optional
 * note, the entered key and three in-progress flags.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.licensing.StoreProduct
import com.dralevo.aparte.licensing.StoreStatus

/**
 * By default nothing is in progress and no note is shown.
 */
data class SubscriptionSettingsUiState(
    val status: StoreStatus = StoreStatus(),
    val products: List<StoreProduct> = emptyList(),
    val restoring: Boolean = false,
    val note: SettingsNote? = null,
    val key: String = "",
    val activating: Boolean = false,
    val deactivating: Boolean = false,
)
