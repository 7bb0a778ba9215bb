package com.dralevo.aparte.app.desktop

/** How the desktop app obtains its subscription truth for the current channel and env. */
enum class SubscriptionMode {
    /** No subscription. */
    NONE,

    /** Real distribution from the system STORE. */
    STORE,

    /** Real subscription through the web store. */
    WEB,

    /** Simulated subscription without touching the store. */
    FAKE,
}
