package com.dralevo.aparte.feature.subscription

/** Phases of the purchase flow. */
enum class PaywallPhase { LOADING, READY, ERROR, NO_PAYMENTS, BUYING, PENDING, DONE, OWNED }
