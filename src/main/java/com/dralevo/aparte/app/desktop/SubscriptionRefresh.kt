/*
 * Forwards a refresh request unchanged to the supplied Subscriptions instance, with no added
 * handling.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.licensing.Subscriptions

/** Refreshes the subscription state. */
internal suspend fun refreshSubscriptions(subscriptions: Subscriptions) {
    subscriptions.refresh()
}
