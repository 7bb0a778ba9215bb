/*
 * Supplies the agenda's visible labels and assembles each row's display and spoken text in both
 * languages passed to localized. Every label is a getter, so localized runs again on each read
 * instead of once at startup. The per-row helpers build on one another: spoken lowercases the part
 * label, names the meeting app and falls back to the untitled text. It shares with time the rule
 * that all-day events show no clock range.
 */
package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.calendar.AgendaEvent
import com.dralevo.aparte.core.calendar.MeetingApp
import com.dralevo.aparte.core.calendar.Response
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized

/**
 * The agenda's visible text and its spoken form.
 */
internal object AgendaStrings {
    val TITLE: String get() = localized("Agenda", "Calendar")
    val NOW: String get() = localized("Agora", "Now")
    val TODAY: String get() = localized("Hoje", "Today")
    val ALL_DAY: String get() = localized("Dia todo", "All day")
    val EMPTY: String get() = localized("Nada na agenda hoje.", "Nothing on the calendar today.")
    val SHOW_LESS: String get() = localized("Mostrar menos", "Show Less")
    val ORGANIZER: String get() = localized("Organizador", "Organizer")
    val ATTENDEES: String get() = localized("Participantes", "Attendees")
    val COLLAPSE: String get() = localized("Recolher a agenda", "Collapse the calendar")
    val EXPAND: String get() = localized("Mostrar a agenda", "Show the calendar")

    fun more(count: Int): String =
        localized("Mostrar mais ($count)", "Show More ($count)")

    /**
     * As an expression this when has no else branch, so it must cover every AccountProvider value.
     */
    fun openIn(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE -> localized("Abrir no Google Agenda", "Open in Google Calendar")
        AccountProvider.MICROSOFT -> localized("Abrir no Outlook", "Open in Outlook")
    }

    fun part(part: AgendaPart): String = when (part) {
        AgendaPart.NOW -> NOW
        AgendaPart.TODAY -> TODAY
    }

    /**
     * A null app yields null, which lets spoken leave out the link clause; only OTHER needs a
     * translated word.
     */
    fun app(app: MeetingApp?): String? = when (app) {
        null -> null
        MeetingApp.MEET -> "Meet"
        MeetingApp.TEAMS -> "Teams"
        MeetingApp.ZOOM -> "Zoom"
        MeetingApp.OTHER -> localized("vídeo", "video")
    }

    /**
     * ifBlank also replaces titles made only of whitespace, not just empty ones.
     */
    fun untitled(title: String): String =
        title.ifBlank { localized("(sem título)", "(no title)") }

    /**
     * Timed events show start and end joined by an en dash, each formatted by format.clock.
     */
    fun time(event: AgendaEvent, format: TimeFormat): String =
        if (event.event.allDay) ALL_DAY else "${format.clock(event.event.startsAt)}–${format.clock(event.event.endsAt)}"

    /**
     * NEEDS_ACTION and NONE share one label, so both read as no response.
     */
    fun response(id: String): String = when (Response.of(id)) {
        Response.ACCEPTED -> localized("aceitou", "accepted")
        Response.TENTATIVE -> localized("talvez", "maybe")
        Response.DECLINED -> localized("recusou", "declined")
        Response.NEEDS_ACTION, Response.NONE -> localized("sem resposta", "no response")
        Response.ORGANIZER -> localized("organizador", "organizer")
    }

    /**
     * For a NOW row titled Standup with a Meet link, the English result is "Standup, now from
     * <start> to <end>, with a Meet link".
     */
    fun spoken(row: AgendaRow, format: TimeFormat): String {
        val event = row.event.event
        val day = part(row.part).lowercase()
        val time = if (event.allDay) {
            localized("$day, dia todo", "$day, all day")
        } else {
            localized(
                "$day das ${format.clock(event.startsAt)} às ${format.clock(event.endsAt)}",
                "$day from ${format.clock(event.startsAt)} to ${format.clock(event.endsAt)}",
            )
        }
        val meeting = app(event.meetingApp)?.let {
            localized(", com link do $it", ", with a $it link")
        }.orEmpty()
        // The declined note always comes last, after the time and link clauses.
        val declined = if (row.event.declined) localized(", recusado", ", declined") else ""
        return "${untitled(event.title)}, $time$meeting$declined"
    }
}
