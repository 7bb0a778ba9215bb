package com.dralevo.aparte.app.desktop

/** Stable test tags for the waitlist confirmation alert. */
internal object WaitlistTags {
    /**
     * Tests find the alert by these strings, so renaming them breaks those lookups.
     */
    const val ALERT = "waitlist-alert"
    const val GO = "waitlist-alert-go"
    const val CANCEL = "waitlist-alert-cancel"
}
