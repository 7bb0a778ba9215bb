package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.MeetingRetention

/**
 * Confirming applies the pending retention window.
 */
private suspend fun confirmRetention(rules: MeetingRetention, change: RetentionChange) {
    // Sets the pending period without recounting the meetings it expires.
    rules.set(change.period)
}
