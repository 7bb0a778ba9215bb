/*
 * Supplies every user-facing calendar label and formatted phrase in Portuguese and English,
 * choosing between them through localized or Language.pick each time a member is read. Date
 * phrases build up in layers: month and weekday index fixed lists, dayMonth, dayTitle and dayShort
 * combine those, and title, range, conflictLine and spoken combine them again with TimeFormat
 * clock strings. Durations and offsets are plain millisecond Longs: duration rounds them up to
 * whole minutes, and relative measures them against a one-day window.
 */
package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.calendar.MeetingApp
import com.dralevo.aparte.core.calendar.Response
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.localized
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * The calendar's words, each in Portuguese and English, picked by the app's language.
 */
object CalendarStrings {

    /**
     * The number of milliseconds in one day; relative uses it as the cutoff both before an event
     * starts and after it ends.
     */
    private const val DAY_MS = 86_400_000L

    // --- Chrome ---

    val TITLE get() = localized("Calendário", "Calendar")
    /**
     * Each label is a computed getter, so every read calls localized again instead of holding one
     * stored string.
     */
    val DAY get() = localized("Dia", "Day")
    val WEEK get() = localized("Semana", "Week")
    val MONTH get() = localized("Mês", "Month")
    val LIST get() = localized("Lista", "List")
    val TODAY get() = localized("Hoje", "Today")
    val SHOW_PANEL get() = localized("Mostrar painel", "Show Panel")
    val HIDE_PANEL get() = localized("Ocultar painel", "Hide Panel")
    val CLOSE get() = localized("Fechar calendário", "Close Calendar")
    val BY_ACCOUNT get() = localized("Por conta", "By Account")
    val TOGETHER get() = localized("Juntas", "Combined")
    val OUTSIDE get() = localized("Fora da janela lida", "Outside the read range")

    // --- Panels ---

    val CALENDARS get() = localized("Agendas", "Calendars")
    val ONLY get() = localized("Mostrar só esta conta", "Show Only This Account")
    val ALL get() = localized("Mostrar todas as contas", "Show All Accounts")

    val COLORS get() = localized("Cores dos eventos", "Event Colors")
    val FROM_CALENDAR get() = localized("Da agenda", "Calendar")
    val FROM_ACCOUNT get() = localized("Da conta", "Account")

    val BUSY get() = localized("Tempo com eventos", "Time in Events")
    val CONFLICTS get() = localized("Conflitos entre contas", "Conflicts Across Accounts")
    val NO_CONFLICTS get() = localized(
        "Nenhum conflito entre contas neste período.",
        "No conflicts across accounts in this period.",
    )

    val READ_ONLY get() = localized(
        "O Aparte só lê as agendas. Criar, mudar e responder eventos continua no Google Agenda e no Outlook.",
        "Aparte only reads your calendars. You still create, change and answer events in Google Calendar and Outlook.",
    )

    val CONNECT get() = localized("Conectar outra conta…", "Connect Another Account…")
    val RECONNECT get() = localized("Reconectar…", "Reconnect…")

    val STALE get() = localized(
        "Esta conta precisa reconectar, então o evento pode estar desatualizado.",
        "This account needs to reconnect, so the event may be out of date.",
    )

    // --- Events ---

    val CONFLICT get() = localized("Conflito com outra conta", "Conflict with another account")
    val SHOW_OTHER get() = localized("Ver o outro evento", "Show Other Event")
    val FROM get() = localized("Vem de", "From")
    val LOCATION get() = localized("Local", "Location")
    val RESPONSE get() = localized("Sua resposta", "Your Response")
    val DESCRIPTION get() = localized("Descrição", "Description")

    val NOTHING get() = localized("Nada neste período.", "Nothing in this period.")
    val ALL_HIDDEN get() = localized("Todas as agendas estão escondidas.", "All calendars are hidden.")
    val JOIN get() = localized("Entrar", "Join")
    val CONFLICT_BAND get() = localized("Conflito entre contas", "Conflict across accounts")

    // --- Names ---

    private val monthsPt = listOf(
        "janeiro", "fevereiro", "março", "abril", "maio", "junho",
        "julho", "agosto", "setembro", "outubro", "novembro", "dezembro",
    )

    private val monthsEn = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    private val daysPt = listOf(
        "segunda-feira", "terça-feira", "quarta-feira", "quinta-feira",
        "sexta-feira", "sábado", "domingo",
    )

    private val daysEn = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",
    )

    private val shortDaysPt = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")
    private val shortDaysEn = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * date.month.ordinal is 0 for January through 11 for December, which matches the list order; a
     * March date gives index 2, so "março" or "March".
     */
    fun month(date: LocalDate) = Language.pick(monthsPt, monthsEn)[date.month.ordinal]
    /**
     * Takes the first three characters of the full name, so "September" gives "Sep" and "março"
     * gives "mar"; only the English branches of range use it.
     */
    private fun shortMonth(date: LocalDate) = month(date).take(3)

    /**
     * isoDayNumber runs from 1 for Monday to 7 for Sunday, so subtracting one indexes these
     * Monday-first lists; Sunday lands on index 6.
     */
    fun weekday(date: LocalDate) = Language.pick(daysPt, daysEn)[date.dayOfWeek.isoDayNumber - 1]
    fun weekdayShort(date: LocalDate) = Language.pick(shortDaysPt, shortDaysEn)[date.dayOfWeek.isoDayNumber - 1]

    /**
     * Portuguese puts the day first and joins with "de" ("5 de março"), while English puts the
     * month first ("March 5"); the day number is never zero-padded.
     */
    fun dayMonth(date: LocalDate): String = localized("${date.day} de ${month(date)}", "${month(date)} ${date.day}")
    fun dayTitle(date: LocalDate): String = "${weekday(date)}, ${dayMonth(date)}"
    fun dayShort(date: LocalDate): String = localized("${weekdayShort(date)}, ${date.day}", "${weekdayShort(date)} ${date.day}")

    /**
     * The when covers CalendarView without an else, so a new view value will not compile here, in
     * title or in previous and next until a branch is added for it.
     */
    fun view(view: CalendarView): String = when (view) {
        CalendarView.DAY -> DAY
        CalendarView.WEEK -> WEEK
        CalendarView.MONTH -> MONTH
        CalendarView.LIST -> LIST
    }

    /** The period's name. */
    fun title(period: CalendarPeriod): String {
        // start and end are read before the branch, so period.days must be non-empty even for the
        // day and month views, or first() and last() throw NoSuchElementException.
        val start = period.days.first().date
        val end = period.days.last().date
        return when (period.view) {
            CalendarView.DAY -> dayTitle(period.anchor)
            // Checks the year before the month: a span from December into January names both
            // months with their years, a span from April into May names both months with the
            // shared end year, and a span inside one month names it once.
            CalendarView.WEEK, CalendarView.LIST -> when {
                start.year != end.year -> "${month(start)} ${start.year} – ${month(end)} ${end.year}"
                start.month != end.month -> "${month(start)} – ${month(end)} ${end.year}"
                else -> "${month(start)} ${start.year}"
            }
            // Names the anchor's month and year, whatever dates period.days covers.
            CalendarView.MONTH -> "${month(period.anchor)} ${period.anchor.year}"
        }
    }

    /** The period's date range, for the week and list views only. */
    fun range(period: CalendarPeriod): String? {
        // Day and month views get null, so callers must handle the absent range.
        if (period.view != CalendarView.WEEK && period.view != CalendarView.LIST) return null
        val start = period.days.first().date
        val end = period.days.last().date
        // Compares months only. Inside one month, Portuguese gives "2 – 8 de março" and English
        // "Mar 2 – 8"; across months, English gives "Apr 28 – May 4" and Portuguese uses dayMonth
        // on both sides.
        return when {
            start.month == end.month -> localized(
                "${start.day} – ${end.day} de ${month(start)}",
                "${shortMonth(start)} ${start.day} – ${end.day}",
            )
            else -> localized(
                "${dayMonth(start)} – ${dayMonth(end)}",
                "${shortMonth(start)} ${start.day} – ${shortMonth(end)} ${end.day}",
            )
        }
    }

    /**
     * The list view gets the same week-step wording as the week view, here and in next.
     */
    fun previous(view: CalendarView): String = when (view) {
        CalendarView.DAY -> localized("Dia anterior", "Previous Day")
        CalendarView.WEEK, CalendarView.LIST -> localized("Semana anterior", "Previous Week")
        CalendarView.MONTH -> localized("Mês anterior", "Previous Month")
    }

    fun next(view: CalendarView): String = when (view) {
        CalendarView.DAY -> localized("Próximo dia", "Next Day")
        CalendarView.WEEK, CalendarView.LIST -> localized("Próxima semana", "Next Week")
        CalendarView.MONTH -> localized("Próximo mês", "Next Month")
    }

    // --- Counts and clocks ---

    /** Rounds up to whole minutes: "45 min", "2 h" or "1 h 05". */
    fun duration(ms: Long): String {
        // Adding 59,999 before integer division rounds any partial minute up: 1 ms gives 1 minute,
        // 60,000 ms gives 1, and 60,001 ms gives 2. Zero gives "0 min".
        val minutes = (ms + 59_999) / 60_000
        val hours = minutes / 60
        val rest = minutes % 60
        // 2,700,000 ms is 45 minutes, giving "45 min"; 7,200,000 ms gives "2 h"; 3,900,000 ms is
        // 65 minutes, so hours 1 and rest 5 give "1 h 05". The units are the same in both
        // languages.
        return when {
            hours == 0L -> "$rest min"
            rest == 0L -> "$hours h"
            else -> "$hours h ${rest.toString().padStart(2, '0')}"
        }
    }

    fun events(count: Int, busy: Long): String {
        // Only exactly 1 takes the singular, so 0 reads "0 events". The busy time is appended only
        // when positive: a count of 3 with busy 5,400,000 gives "3 events · 1 h 30".
        val events = if (count == 1) localized("1 evento", "1 event") else localized("$count eventos", "$count events")
        return if (busy > 0) "$events · ${duration(busy)}" else events
    }

    /**
     * Follows the same rule as events and accounts: only a count of exactly 1 is singular.
     */
    fun conflicts(count: Int): String = if (count == 1) {
        localized("1 conflito entre contas", "1 conflict across accounts")
    } else {
        localized("$count conflitos entre contas", "$count conflicts across accounts")
    }

    fun accounts(count: Int): String = if (count == 1) {
        localized("1 conta", "1 account")
    } else {
        localized("$count contas", "$count accounts")
    }

    /**
     * This phrase has no singular form, so a count of 1 gives "+1 more".
     */
    fun more(count: Int): String = localized("+$count mais", "+$count more")

    /**
     * Time until the event starts or ends; null for all-day events, ones that start over a day from
     * now and ones that ended over a day ago.
     */
    fun relative(item: CalendarItem, now: Long): String? {
        // Each branch below assumes every earlier one failed, so they must stay in this order. An
        // event 30 minutes away gives "Starts in 30 min". During the last minute before the start
        // it gives "Starting now". Between start and end it gives "Ends in …". Within a day after
        // the end it gives "Ended".
        if (item.allDay) return null
        return when {
            item.start - now >= DAY_MS -> null
            // The comparison is strict, so at exactly 60,000 ms before the start the text is
            // already "Starting now". Any gap this branch does show is over 60,000 ms and rounds
            // up to at least "2 min".
            now < item.start - 60_000 ->
                localized("Começa em ${duration(item.start - now)}", "Starts in ${duration(item.start - now)}")
            now < item.start -> localized("Começa agora", "Starting now")
            // When end equals start, this branch never matches, and the text goes straight from
            // "Starting now" to "Ended".
            now < item.end -> localized("Termina em ${duration(item.end - now)}", "Ends in ${duration(item.end - now)}")
            now - item.end < DAY_MS -> localized("Terminou", "Ended")
            else -> null
        }
    }

    // --- Responses ---

    fun join(app: MeetingApp?): String = when (app) {
        // A null app and MeetingApp.OTHER both fall to the generic meeting wording.
        MeetingApp.MEET -> localized("Entrar no Meet", "Join Meet")
        MeetingApp.TEAMS -> localized("Entrar no Teams", "Join Teams")
        MeetingApp.ZOOM -> localized("Entrar no Zoom", "Join Zoom")
        MeetingApp.OTHER, null -> localized("Entrar na reunião", "Join Meeting")
    }

    fun answerIn(provider: AccountProvider): String = when (provider) {
        AccountProvider.GOOGLE -> localized("Responda no Google Agenda", "Respond in Google Calendar")
        AccountProvider.MICROSOFT -> localized("Responda no Outlook", "Respond in Outlook")
    }

    fun myResponse(response: Response): String = when (response) {
        Response.ACCEPTED -> localized("Você aceitou", "You accepted")
        Response.DECLINED -> localized("Você recusou", "You declined")
        Response.TENTATIVE -> localized("Você respondeu talvez", "You answered maybe")
        // NEEDS_ACTION and NONE give the same sentence here, while chip flags only NEEDS_ACTION.
        Response.NEEDS_ACTION -> localized("Você ainda não respondeu", "You have not answered yet")
        Response.ORGANIZER -> localized("Você organizou", "You organized it")
        Response.NONE -> localized("Você ainda não respondeu", "You have not answered yet")
    }

    /** A short label for responses worth flagging; null for accepted, organized or no response. */
    fun chip(response: Response): String? = when (response) {
        // spoken lowercases this label before reading it aloud.
        Response.DECLINED -> localized("Recusado", "Declined")
        Response.TENTATIVE -> localized("Talvez", "Maybe")
        Response.NEEDS_ACTION -> localized("Sem resposta", "No response")
        Response.ACCEPTED, Response.ORGANIZER, Response.NONE -> null
    }

    /**
     * Only a count of 2 gets the "both" wording; every other count, including 1, uses the numbered
     * form. arrivedIn follows the same split.
     */
    fun inAccounts(count: Int): String = if (count == 2) {
        localized("Nas duas contas", "In both accounts")
    } else {
        localized("Em $count contas", "In $count accounts")
    }

    fun arrivedIn(count: Int): String = if (count == 2) {
        localized(
            "Este convite chegou nas duas contas. O calendário mostra um evento só.",
            "This invitation arrived in both accounts. The calendar shows it once.",
        )
    } else {
        localized(
            "Este convite chegou em $count contas. O calendário mostra um evento só.",
            "This invitation arrived in $count accounts. The calendar shows it once.",
        )
    }

    // --- Account state ---

    fun reconnect(label: String): String = localized(
        "A conta $label precisa reconectar. Os eventos dela podem estar desatualizados.",
        "$label needs to reconnect. Its events may be out of date.",
    )

    /** The offline notice, with the time of the last read when there is one. */
    fun offline(lastPassAt: Long?, format: TimeFormat): String {
        // format.clock turns the last read time into a clock string in the chosen format; when it
        // is null, the notice has no time.
        if (lastPassAt != null) return localized(
            "Sem internet. Última leitura às ${format.clock(lastPassAt)}.",
            "No internet connection. Last read at ${format.clock(lastPassAt)}.",
        )
        return localized("Sem internet.", "No internet connection.")
    }

    fun state(state: AccountState): String? = when (state) {
        // ACTIVE is the only state without a label.
        AccountState.ACTIVE -> null
        AccountState.RECONNECT -> localized("Precisa reconectar", "Needs to reconnect")
        AccountState.NO_CALENDAR_ACCESS ->
            localized("Sem acesso à agenda", "No calendar access")
        AccountState.NO_MAILBOX ->
            localized("Sem agenda no Microsoft 365", "No Microsoft 365 calendar")
    }

    // --- Sentences ---

    fun time(item: CalendarItem, format: TimeFormat): String = if (item.allDay) {
        // All-day items show the shared AgendaStrings label; other items join two clock strings
        // with an unspaced en dash.
        AgendaStrings.ALL_DAY
    } else {
        "${format.clock(item.start)}–${format.clock(item.end)}"
    }

    /** A conflict's line: when, and which two events. */
    fun conflictLine(conflict: CalendarConflict, date: LocalDate, format: TimeFormat): String =
        "${dayShort(date)} · ${format.clock(conflict.start)} · ${AgendaStrings.untitled(conflict.first.event.event.title)} × ${AgendaStrings.untitled(conflict.second.event.event.title)}"

    /**
     * One event, read aloud: title, day, time, accounts, meeting link, response and whether
     * there is a conflict.
     */
    fun spoken(item: CalendarItem, date: LocalDate, format: TimeFormat, accounts: List<String>): String {
        val event = item.event.event
        // The spoken time is a full phrase ("from 9:00 to 10:00"), unlike the compact range that
        // time builds.
        val time = if (item.allDay) {
            localized("dia todo", "all day")
        } else {
            localized("das ${format.clock(item.start)} às ${format.clock(item.end)}", "from ${format.clock(item.start)} to ${format.clock(item.end)}")
        }
        // listOfNotNull drops missing parts. With no accounts (ifEmpty turns the blank join into
        // null), no meeting app, an accepted response and no conflict, only the title, dayTitle
        // and time remain. Because dayTitle has its own comma, the joined sentence holds more
        // commas than parts.
        return listOfNotNull(
            AgendaStrings.untitled(event.title),
            dayTitle(date),
            time,
            accounts.joinToString(", ").ifEmpty { null },
            AgendaStrings.app(event.meetingApp)?.let { localized("com link do $it", "with a $it link") },
            chip(event.myResponse)?.lowercase(),
            if (item.conflict) localized("conflito com outra conta", "conflict with another account") else null,
        ).joinToString(", ")
    }
}
