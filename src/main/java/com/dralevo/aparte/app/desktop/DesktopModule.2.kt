package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AuthorizationBrowser
import com.dralevo.aparte.core.accounts.EgressAccountActivity
import com.dralevo.aparte.core.accounts.LoopbackAuthorization
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.calendar.CalendarStore
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.calendar.GoogleCalendarSource
import com.dralevo.aparte.core.calendar.GraphCalendarSource
import com.dralevo.aparte.core.calendar.SqlCalendarStore
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.settings.AccountsPresenter
import kotlinx.datetime.DayOfWeek
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import java.awt.Desktop
import java.awt.EventQueue
import java.net.URI
import java.time.temporal.WeekFields
import java.util.Locale

/** Hands desktop OAuth sign-in to a loopback listener. */
private fun Scope.authorizationBrowser(params: ParametersHolder): AuthorizationBrowser {
    // Resolved once when the authorization browser is built, so each sign-in reuses the same audit
    // log.
    val auditLog = get<AuditLog>()
    return LoopbackAuthorization(
        openBrowser = { url -> openAuthorizationUrl(this, url) },
        bringToFront = {
            // Raise the app window on the AWT thread once the browser hands control back.
            EventQueue.invokeLater {
                // Any failure to raise the window is swallowed here so that it cannot break
                // sign-in. Desktop.getDesktop() throws when the environment is headless or has no
                // desktop support, and that is caught here too.
                runCatching {
                    val desktop = Desktop.getDesktop()
                    // Not every platform supports APP_REQUEST_FOREGROUND, and calling
                    // requestForeground without it throws UnsupportedOperationException.
                    if (desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                        // Passing true asks to bring all of this application's windows forward,
                        // not just one.
                        desktop.requestForeground(true)
                    }
                }
            }
        },
        auditLog = auditLog,
    )
}

/** The single desktop calendar store, backed by the local SqlDelight driver. */
private fun Scope.calendarStore(params: ParametersHolder): CalendarStore =
    SqlCalendarStore(database = get(), dispatcher = get<DispatcherProvider>().database)

/** The one desktop activity sink shared by sign-in and calendar sync. */
private fun Scope.egressAccountActivity(params: ParametersHolder): EgressAccountActivity =
    EgressAccountActivity(get(), get(), get())

/** Desktop account sign-in and connection handling. */
private fun Scope.accountService(params: ParametersHolder): AccountService =
    AccountService(
        oauth = get(),
        authorizationBrowser = get(),
        tokens = get(),
        repository = get(),
        clock = get(),
        activity = get<EgressAccountActivity>(),
        onConnectionRevoked = { provider ->
            get<CalendarSync>().onProviderDisconnected(provider)
        },
    )

/** Desktop calendar sync over the Google and Microsoft calendar sources. */
private fun Scope.calendarSync(params: ParametersHolder): CalendarSync {
    // Resolved once up front, so the failure callback reuses this instance instead of resolving
    // from the scope on every sync failure.
    val analytics = get<Analytics>()
    // Only providers keyed in sources have a calendar source here, namely Google and Microsoft.
    // Each failure is tracked under the provider's display name and failure label. Sync is gated
    // by the same CALENDAR flag as the agenda and calendar presenters.
    return CalendarSync(
        accounts = get(),
        repository = get(),
        store = get(),
        sources = mapOf(
            AccountProvider.GOOGLE to GoogleCalendarSource(log = get()),
            AccountProvider.MICROSOFT to GraphCalendarSource(log = get()),
        ),
        clock = get(),
        activity = get<EgressAccountActivity>(),
        onFailure = { provider, error ->
            analytics.track(
                AnalyticsEvent.CalendarSyncFailed(
                    AccountsPresenter.name(provider),
                    AccountsPresenter.failure(error),
                )
            )
        },
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )
}

/** Desktop agenda: the one local store, and the settings store. */
private fun Scope.agendaPresenter(params: ParametersHolder): AgendaPresenter =
    AgendaPresenter(
        store = get(),
        repository = get(),
        settings = get(),
        ui = get<AppScope>().ui,
        clock = get(),
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )

/** Desktop calendar screen: shares the agenda's store, plus sync status + browser. */
private fun Scope.calendarPresenter(params: ParametersHolder): CalendarPresenter =
    CalendarPresenter(
        store = get(),
        repository = get(),
        settings = get(),
        ui = get<AppScope>().ui,
        clock = get(),
        syncStatus = get<CalendarSync>().status,
        openUrl = { url -> runCatching { Desktop.getDesktop().browse(URI(url)) } },
        firstDayOfWeek = { DayOfWeek(WeekFields.of(Locale.getDefault()).firstDayOfWeek.value) },
        enabled = get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
    )

/** Desktop accounts settings screen, with copy-to-clipboard through the meeting export. */
private fun Scope.accountsPresenter(params: ParametersHolder): AccountsPresenter =
    AccountsPresenter(
        accounts = get(),
        repository = get(),
        sync = get(),
        ui = get<AppScope>().ui,
        clock = get(),
        analytics = get(),
        copyToClipboard = { text -> get<MeetingExport>().copy(text) },
    )
