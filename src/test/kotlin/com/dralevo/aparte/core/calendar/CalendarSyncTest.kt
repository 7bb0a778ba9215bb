package com.dralevo.aparte.core.calendar

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.accounts.StoredTokens
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.storage.EncryptedDatabase
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import java.io.File
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

class CalendarSyncTest {
    @TempDir
    lateinit var dir: File

    private fun engine(vararg bodies: Pair<String, String>) = MockEngine { request ->
        val body = bodies.first { request.url.encodedPath.endsWith(it.first) }.second
        respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }

    private val google = engine(
        "/calendarList" to """{"items":[{"id":"primary-cal","summary":"Ana","backgroundColor":"#4285f4","primary":true},
            {"id":"holidays","summary":"Holidays"}]}""",
        "/events" to """{"items":[
            {"id":"g1","summary":"Design review","start":{"dateTime":"2025-03-04T10:00:00-03:00"},"end":{"dateTime":"2025-03-04T11:00:00-03:00"},
             "iCalUID":"shared@example.com","hangoutLink":"https://meet.google.com/abc-defg-hij","attendees":[{"email":"ana@example.com","self":true,"responseStatus":"accepted"}]},
            {"id":"g2","status":"cancelled","summary":"Gone","start":{"date":"2025-03-05"},"end":{"date":"2025-03-06"}},
            {"id":"g3","summary":"Offsite","start":{"date":"2025-03-06"},"end":{"date":"2025-03-07"}}]}""",
    )

    private val graph = engine(
        "/calendars" to """{"value":[{"id":"AAMk","name":"Calendar","hexColor":"#0078d4","isDefaultCalendar":true,"canEdit":true}]}""",
        "/calendarView" to """{"value":[
            {"id":"m1","subject":"Design review","start":{"dateTime":"2025-03-04T13:00:00.0000000"},"end":{"dateTime":"2025-03-04T14:00:00.0000000"},
             "iCalUId":"shared@example.com","onlineMeeting":{"joinUrl":"https://teams.microsoft.com/l/meetup-join/x"},"responseStatus":{"response":"tentativelyAccepted"}},
            {"id":"m2","subject":"Budget","start":{"dateTime":"2025-03-05T15:00:00.0000000"},"end":{"dateTime":"2025-03-05T15:30:00.0000000"},
             "location":{"displayName":"https://zoom.us/j/123 room 4"},"body":{"contentType":"html","content":"<p>Bring <b>numbers</b> &amp; charts</p>"}}]}""",
    )

    @Test
    fun `Google and Graph events are stored and read back for the window`() = runBlocking {
        val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 5 })
        val repository = SqlAccountRepository(driver, Dispatchers.IO)
        val tokens = AccountTokens(MemorySecretStore())
        for ((uid, provider) in listOf("acc-g" to AccountProvider.GOOGLE, "acc-m" to AccountProvider.MICROSOFT)) {
            val account = Account(uid, provider, uid, "$uid@example.com")
            repository.save(account)
            tokens.save(account.secretRef, StoredTokens(access = "token", expiresAt = Long.MAX_VALUE))
        }
        val now = Instant.parse("2025-03-03T00:00:00Z").toEpochMilli()
        val store = SqlCalendarStore(driver, Dispatchers.IO)
        val sync = CalendarSync(
            AccountService(OAuthClient(AccountClients()), null, tokens, repository),
            repository,
            store,
            mapOf(
                AccountProvider.GOOGLE to GoogleCalendarSource(google, zone = { TimeZone.UTC }),
                AccountProvider.MICROSOFT to GraphCalendarSource(graph, zone = { TimeZone.UTC }),
            ),
            clock = { now },
        )

        sync.syncAll()

        val window = sync.window(now)
        val agenda = store.observe(window.fromMs, window.toMs).first()
        assertEquals(listOf("Design review", "Budget", "Offsite"), agenda.map { it.event.title })
        val (review, budget, offsite) = agenda
        // One meeting in both calendars, by its iCalUID and start, with the first row's fields.
        assertEquals(listOf("acc-g" to "primary-cal", "acc-m" to "AAMk"), review.sources.map { it.accountUid to it.calendarRemoteId })
        assertEquals(Instant.parse("2025-03-04T13:00:00Z").toEpochMilli(), review.event.startsAt)
        assertEquals(MeetingApp.MEET, review.event.meetingApp)
        assertEquals(Response.ACCEPTED, review.event.myResponse)
        assertEquals(MeetingApp.ZOOM, budget.event.meetingApp)
        assertEquals("Bring numbers & charts", budget.event.description)
        assertEquals(true, offsite.event.allDay)
        assertEquals(Instant.parse("2025-03-06T00:00:00Z").toEpochMilli(), offsite.event.startsAt)
        assertEquals(2L, store.count("acc-g"))
        // A window that ends before the events holds none of them.
        assertEquals(emptyList(), store.observe(window.fromMs, now).first())
        (driver as JdbcSqliteDriver).close()
    }
}
