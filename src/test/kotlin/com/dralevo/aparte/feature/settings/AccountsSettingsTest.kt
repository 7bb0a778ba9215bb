/*
 * Tests AccountsPresenter over a real account repository and token store from SettingsWorld, with
 * HTTP served by a mock engine that lists two calendars and fails every other request. The first
 * test runs sign-in until the browser is asked to open a link, then picks calendars for a stored
 * account, then disconnects it and expects the revoke to stay pending. The second renders
 * AccountsSection and checks that a second provider can be connected from the page while an
 * account is already listed. State changes are awaited on the presenter's flow, because the
 * presenter's work is asynchronous.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.LoopbackAuthorization
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.accounts.StoredTokens
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.calendar.GoogleCalendarSource
import com.dralevo.aparte.core.calendar.SqlCalendarStore
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AccountsSettingsTest {
    @TempDir
    lateinit var dir: File

    // Google lists two calendars; revoking a token fails, as it does offline.
    private val google = MockEngine { request ->
        if (!request.url.encodedPath.endsWith("/calendarList")) throw IOException("offline")
        // Only the calendar list reaches this response; it holds two calendars, and the first is
        // marked primary.
        respond(
            """{"items":[{"id":"primary-cal","summary":"Ana","primary":true},{"id":"holidays","summary":"Holidays"}]}""",
            headers = headersOf(HttpHeaders.ContentType, "application/json"),
        )
    }

    @Test
    fun `sign-in opens the browser, calendars are chosen, and the account is disconnected`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val repository = SqlAccountRepository(w.driver, w.database)
            val tokens = AccountTokens(w.secrets)
            val opened = mutableListOf<String>()
            val service = AccountService(
                OAuthClient(AccountClients.of("google-app", "", ""), google),
                LoopbackAuthorization(openUrl = { opened += it }),
                tokens,
                repository,
            )
            val sync = CalendarSync(
                service, repository, SqlCalendarStore(w.driver, w.database),
                mapOf(AccountProvider.GOOGLE to GoogleCalendarSource(google, zone = { TimeZone.UTC })),
            )
            val accounts = AccountsPresenter(service, repository, sync, w.scope, w.clock)
            assertEquals(setOf(AccountProvider.GOOGLE), accounts.state.value.available)

            accounts.startConnect(AccountProvider.GOOGLE)
            // Continuing in the browser publishes the authorization link in the connect state,
            // with the phase WAITING.
            accounts.continueInBrowser()
            val waiting = accounts.state.await { it.connect?.url != null }.connect!!
            assertEquals(ConnectPhase.WAITING, waiting.phase)
            // The link is published just before the browser is asked to open it.
            withTimeout(10_000) { while (opened.isEmpty()) delay(10) }
            assertTrue(opened.single().startsWith("https://accounts.google.com/"))
            assertTrue("client_id=google-app" in opened.single())
            accounts.cancelConnect()
            accounts.state.await { it.connect == null }

            // The account is saved straight to the repository instead of signing in, so calendar
            // choice can be tested on its own.
            val account = Account("acc-1", AccountProvider.GOOGLE, "ana@example.com", "ana@example.com", scopes = setOf("calendar"))
            repository.save(account)
            // With an expiry of Long.MAX_VALUE the stored access token does not expire during the
            // test.
            tokens.save(account.secretRef, StoredTokens(refresh = "refresh-1", access = "access-1", expiresAt = Long.MAX_VALUE))
            accounts.chooseCalendars(account)
            val chooser = accounts.state.await { it.connect?.loading == false }.connect!!
            // The chooser lists the calendars in the order the response gives them.
            assertEquals(listOf("primary-cal", "holidays"), chooser.calendars.map { it.remoteId })
            accounts.toggleCalendar("holidays")
            accounts.finishCalendars()
            // After the holidays calendar is toggled and the choice finished, the account has two
            // calendars selected.
            assertEquals(2, accounts.state.await { it.connect == null && it.selected("acc-1") == 2 }.selected("acc-1"))

            accounts.startDisconnect(account)
            // The revoke call goes to a path other than the calendar list, so the mock throws, yet
            // the account is still removed.
            accounts.confirmDisconnect()
            val gone = accounts.state.await { it.accounts.isEmpty() && it.notice != null }
            // Revoking could not reach Google, so the notice says it is still pending.
            assertTrue(gone.notice!!.pending)
        }
    }

    @Test
    fun `another account is connected from the page while one is listed`() = runComposeUiTest {
        SettingsWorld(dir).use { w ->
            val repository = SqlAccountRepository(w.driver, w.database)
            val service = AccountService(
                OAuthClient(AccountClients.of("google-app", "", "microsoft-app"), google),
                LoopbackAuthorization(openUrl = {}), AccountTokens(w.secrets), repository,
            )
            // No calendar sources are given, since this test only connects.
            val sync = CalendarSync(service, repository, SqlCalendarStore(w.driver, w.database), emptyMap())
            val accounts = AccountsPresenter(service, repository, sync, w.scope, w.clock)
            repository.save(Account("acc-1", AccountProvider.GOOGLE, "ana@example.com", "ana@example.com"))
            setContent { ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) { AccountsSection(accounts) } }
            // Waiting for the listed account's row means the page has rendered its account list.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("accounts-account")).fetchSemanticsNodes().isNotEmpty() }

            // The node must both carry the label and be clickable, so the match is the Microsoft
            // connect control itself.
            onNode(hasText(AccountsStrings.connect(AccountProvider.MICROSOFT)) and hasClickAction()).performClick()
            // Clicking starts a connect for Microsoft.
            waitUntil(timeoutMillis = 10_000) { accounts.state.value.connect?.provider == AccountProvider.MICROSOFT }
        }
    }
}
