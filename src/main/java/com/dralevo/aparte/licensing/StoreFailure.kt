/*
 * Reasons a store operation can fail, from network trouble to cancellation.
 */
package com.dralevo.aparte.licensing

enum class StoreFailure {
    NETWORK,
    CANCELLED,
    UNAVAILABLE,
    NOT_ALLOWED,
    INELIGIBLE,
    NOT_ENTITLED,
    SYSTEM,
    OTHER,
    LOST,
}
