@file:JvmName("PaywallPresenterKt")

package com.dralevo.aparte.feature.subscription

/** Notes produced by a license-key exchange. */
internal val KEY_NOTES = setOf(
    PaywallNote.KEY_NOT_FOUND,
    PaywallNote.KEY_INACTIVE,
    PaywallNote.KEY_LIMIT,
    PaywallNote.KEY_UNKNOWN,
    PaywallNote.KEY_FAILED,
)
