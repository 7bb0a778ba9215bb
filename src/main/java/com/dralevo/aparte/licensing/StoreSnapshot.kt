package com.dralevo.aparte.licensing

/** The store's current view. */
data class StoreSnapshot(
    val entitlements: List<StoreTransaction>,
    val latest: List<StoreTransaction> = emptyList(),
    val renewal: StoreRenewal? = null,
    val failure: StoreFailure? = null,
    val checkedAt: Long,
    val manageUrl: String? = null,
    // The server's signed license, if any.
    val license: String? = null,
)
