package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent

/** Stamps [now] onto a (days, events) pair without reading any state. */
internal object WithNow {
    /**
     * The result depends only on the arguments, so repeated calls give equal results.
     */
    fun withNow(pair: Pair<AgendaDays, List<AgendaEvent>>, now: Long): Triple<AgendaDays, List<AgendaEvent>, Long> =
        Triple(pair.first, pair.second, now)
}
