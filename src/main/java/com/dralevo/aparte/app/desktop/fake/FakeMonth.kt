package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.common.AppLanguage

import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle

/**
 * Placeholders in seed text for the current month, filled from the given time, zone and
 * language.
 */
object FakeMonth {
    /** The month's display name and year: "May 2026". */
    const val NAME: String = "{month}"

    /** Year and zero-padded month: "2026-05". */
    const val KEY: String = "{ym}"

    /** Zero-padded month alone: "05". */
    const val NUMBER: String = "{mm}"

    fun fill(
        text: String,
        now: Long,
        zone: ZoneId,
        language: AppLanguage,
    ): String {
        // The month comes from the given zone, so near a month's end it can differ from UTC's.
        val date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val locale = FakeMode.locale(language)
        // FULL_STANDALONE gives the standalone month name; pt-BR names come lowercase, so "maio"
        // becomes "Maio".
        val name = date.month.getDisplayName(TextStyle.FULL_STANDALONE, locale).replaceFirstChar {
            it.titlecase(locale)
        }
        val number = "%02d".format(date.monthValue)
        return text
            .replace(NAME, "$name ${date.year}")
            .replace(KEY, "${date.year}-$number")
            .replace(NUMBER, number)
    }
}
