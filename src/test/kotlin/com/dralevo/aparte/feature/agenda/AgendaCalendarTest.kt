/*
 * Drives the agenda and calendar presenters over a seeded account whose work and holiday calendars
 * are stored in an encrypted database, with the clock and the zone fixed. Each presenter runs on
 * the single-threaded scope and publishes a StateFlow, and the tests wait on that flow until it
 * reaches the expected shape. Visibility and view choices round-trip through the assistant store.
 */
package com.dralevo.aparte.feature.agenda

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.calendar.CalendarEvent
import com.dralevo.aparte.core.calendar.SqlCalendarStore
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.SqlAssistantStore
import java.io.File
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

class AgendaCalendarTest {
    @TempDir
    lateinit var dir: File

    // The presenters run on one thread, as they do on the app's UI thread.
    private val ui = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing child from cancelling the others; close cancels and joins
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + ui)
    private val driver by lazy { EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 3 }) }
    private val accounts by lazy { SqlAccountRepository(driver, Dispatchers.IO) }
    private val store by lazy { SqlCalendarStore(driver, Dispatchers.IO) }
    private val settings by lazy { SqlAssistantStore(driver, Dispatchers.IO) }

    // Wednesday 2025-03-05, 10:30 UTC.
    private val now = Instant.parse("2025-03-05T10:30:00Z").toEpochMilli()
    private val hour = 3_600_000L

    @AfterTest
    fun close() {
        // Writes still running finish before the database closes.
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        (driver as JdbcSqliteDriver).close()
    }

    /**
     * Waits up to ten seconds for the first state that passes check and fails on timeout, so
     * assertions never read a state that has not caught up.
     */
    private suspend fun <T> StateFlow<T>.until(check: (T) -> Boolean): T = withTimeout(10_000) { first(check) }

    private fun event(id: String, start: Long, end: Long, url: String? = null) =
        CalendarEvent(id, id, start, end, meetingUrl = url)

    /**
     * One account with two selected calendars, work as primary; each calendar's events replace a
     * window that runs from 30 days before now to 60 days after.
     */
    private suspend fun seed(events: List<CalendarEvent>, holidays: List<CalendarEvent> = emptyList()) {
        accounts.save(Account("acc", AccountProvider.GOOGLE, "acc", "ana@example.com"))
        accounts.replaceCalendars(
            "acc",
            listOf(
                AccountCalendar("acc", "work", "Work", "#336699", primary = true, selected = true),
                AccountCalendar("acc", "holidays", "Holidays", selected = true),
            ),
        )
        store.replace("acc", "work", now - 30 * 24 * hour, now + 60 * 24 * hour, events)
        store.replace("acc", "holidays", now - 30 * 24 * hour, now + 60 * 24 * hour, holidays)
    }

    @Test
    fun `the agenda shows what is on now and later today, six at first and the rest on request`() = runBlocking(ui) {
        // With now at 10:30, live spans 9:30–11:30, and later1 to later7 start every ten minutes
        // from 10:40 to 11:40 and last half an hour each. tomorrow starts 20 hours on, at 6:30 the
        // next day, and carnival spans 8:30–12:30.
        seed(
            listOf(event("live", now - hour, now + hour)) +
                (1..7).map { event("later$it", now + it * 600_000L, now + it * 600_000L + hour / 2) } +
                event("tomorrow", now + 20 * hour, now + 21 * hour),
            holidays = listOf(event("carnival", now - 2 * hour, now + 2 * hour)),
        )
        val agenda = AgendaPresenter(store, accounts, settings, scope, clock = { now }, zone = { TimeZone.UTC })

        // Nine rows: carnival and live under NOW and the seven later ones under TODAY, while
        // tomorrow falls outside.
        val state = agenda.state.until { it.visible && it.rows.size == 9 }
        assertEquals(listOf("carnival", "live"), state.rows.filter { it.part == AgendaPart.NOW }.map { it.event.event.title })
        assertEquals(7, state.rows.count { it.part == AgendaPart.TODAY })
        // Only six rows show at first, and more counts the other 9 - 6 = 3.
        assertEquals(6, state.shown.size)
        assertEquals(3, state.more)
        agenda.showMore()
        assertEquals(9, agenda.state.value.shown.size)

        // A calendar hidden in the calendar screen drops out of the agenda too.
        settings.set(CalendarVisibility.HIDDEN, CalendarVisibility.encode(setOf(CalendarVisibility.id("acc", "holidays"))))
        // With holidays hidden, carnival drops out and the rows fall from 9 to 8.
        assertEquals(listOf("live"), agenda.state.until { it.rows.size == 8 }.rows.filter { it.part == AgendaPart.NOW }.map { it.event.event.title })
    }

    @Test
    fun `the calendar shows each view, steps periods, hides a calendar and opens a meeting link`() = runBlocking(ui) {
        seed(
            listOf(
                event("standup", now + hour, now + 2 * hour, url = "https://meet.example.com/standup"),
                event("next-week", now + 7 * 24 * hour, now + 7 * 24 * hour + hour),
            ),
            holidays = listOf(event("carnival", now - 2 * hour, now + 2 * hour)),
        )
        val opened = mutableListOf<String>()
        val calendar = CalendarPresenter(store, accounts, settings, scope, clock = { now }, zone = { TimeZone.UTC }, open = { opened += it })
        // Two items at first: standup and carnival fall in the current week, but next-week does
        // not.
        calendar.state.until { it.available && it.items.size == 2 }
        calendar.open()

        // The opening view is a week of seven days that starts on the Monday of now's week.
        assertEquals(LocalDate(2025, 3, 3), calendar.state.value.period.days.first().date)
        assertEquals(7, calendar.state.value.period.days.size)
        // Each choice is stored; the step waits until the store and the screen both hold it.
        suspend fun show(view: CalendarView): CalendarUiState {
            calendar.setView(view)
            settings.observe(CalendarPresenter.VIEW).first { CalendarView.of(it) == view }
            return calendar.state.until { it.view == view }
        }
        assertEquals(listOf(LocalDate(2025, 3, 5)), show(CalendarView.DAY).period.days.map { it.date })
        // A month view shows 42 days, six full weeks.
        assertEquals(42, show(CalendarView.MONTH).period.days.size)
        show(CalendarView.LIST)
        // In the list view, next moves to a period where only next-week falls.
        calendar.next()
        assertEquals(listOf("next-week"), calendar.state.value.items.map { it.event.event.title })
        // An event a week away gets no countdown in its detail, rather than "Starting now".
        assertNull(CalendarStrings.relative(calendar.state.value.items.single(), calendar.state.value.now))
        calendar.previous()
        // today returns to the period holding now, so the first day is that Monday again.
        calendar.today()
        assertEquals(LocalDate(2025, 3, 3), calendar.state.value.period.days.first().date)

        // Toggling stores the hidden set as "acc/holidays", the account id and the calendar id
        // joined by a slash.
        calendar.toggleCalendar("acc", "holidays")
        assertEquals("acc/holidays", settings.observe(CalendarVisibility.HIDDEN).first { it != null })

        // With holidays hidden, only standup remains; its key selects it, and openMeeting passes
        // its link to the open callback.
        val standup = calendar.state.until { it.hidden.isNotEmpty() && it.items.size == 1 }.items.single()
        calendar.select(standup.key)
        calendar.openMeeting()
        assertEquals(listOf("https://meet.example.com/standup"), opened)
    }
}
