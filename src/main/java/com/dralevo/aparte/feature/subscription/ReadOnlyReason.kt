package com.dralevo.aparte.feature.subscription

/** Why the app is read-only. */
enum class ReadOnlyReason {
    /** No plan was ever held. */
    NEVER,
    /** The last plan was a trial that ended. */
    TRIAL_ENDED,
    /** The last plan ended. */
    ENDED,
    /** A payment is failing. */
    BILLING,
    /** The store took it back. */
    REFUNDED,
}
