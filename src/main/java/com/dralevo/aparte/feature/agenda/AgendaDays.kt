package com.dralevo.aparte.feature.agenda

/**
 * The instants where today and tomorrow begin in the given zone.
 * `endsAt > now` already keeps a past event out, so tomorrow's start
 * keeps tomorrow's morning meeting from landing in "Today".
 */
internal data class AgendaDays(val todayStart: Long, val tomorrowStart: Long)
