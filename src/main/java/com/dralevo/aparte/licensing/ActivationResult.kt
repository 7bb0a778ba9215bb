package com.dralevo.aparte.licensing

/** Outcome of an activation attempt. */
enum class ActivationResult {
    /**
     * Reordering entries changes their ordinals and their comparison order.
     */
    ACTIVATED,
    NOT_FOUND,
    INACTIVE,
    LIMIT,
    UNKNOWN_PRODUCT,
    NETWORK,
    FAILED,
    UNSUPPORTED,
}
