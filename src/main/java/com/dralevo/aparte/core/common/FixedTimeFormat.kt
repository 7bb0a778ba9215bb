/*
 * Formats epoch milliseconds in one fixed time zone as zero-padded "HH:mm" and "dd/MM" text.
 */
package com.dralevo.aparte.core.common

import kotlinx.datetime.TimeZone

class FixedTimeFormat(override val timeZone: TimeZone) : TimeFormat {
    override fun clock(epochMs: Long): String {
        val t = MeetingTime.local(epochMs, timeZone)
        return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
    }

    override fun dayMonth(epochMs: Long): String {
        val date = MeetingTime.local(epochMs, timeZone).date
        // Month ordinal counts from zero, so March (ordinal 2) prints as "03".
        return "${date.day.toString().padStart(2, '0')}/${(date.month.ordinal + 1).toString().padStart(2, '0')}"
    }
}
