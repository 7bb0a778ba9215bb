package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RetentionPeriod
import kotlinx.coroutines.flow.update

/**
 * Unless the new window is at least as long as the current one, it counts the meetings it would expire.
 * If there are any, nothing is applied yet: the pending change goes into the state for confirmation.
 * Otherwise the window is set directly.
 */
private suspend fun DataPresenter.chooseRetention(
    current: RetentionPeriod?,
    period: RetentionPeriod?,
    rules: MeetingRetention,
) {
    // With no current window, a change never counts as widening, so its expiries are still
    // counted.
    val widening = current != null && period != null && period.millis >= current.millis
    val atRisk = if (period != null && !widening) rules.expired(period).size else 0
    // A null period, or one expiring nothing, is applied at once without confirmation.
    if (period == null || atRisk == 0) {
        rules.set(period)
        return
    }
    _state.update { it.copy(retentionChange = RetentionChange(period = period, atRisk = atRisk)) }
}
