package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.StateFlow

/**
 * The Library's meeting title-naming actions. Hosts should not surface the
 * suggestion affordance when [available] is false.
 */
public interface NamingActions {
    /** True when title suggestions are offered. */
    public val available: StateFlow<Boolean>

    /** Suggests a title for the meeting [id]. */
    public fun suggest(id: MeetingId)
}
