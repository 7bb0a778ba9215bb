package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.feature.agenda.AgendaGroup
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptRow
import com.dralevo.aparte.feature.subscription.PaywallPane
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import org.koin.core.Koin

/**
 * Paywall pane with a fixed app name, shown in the time zone of [timeFormat] and reading
 * the current time from [clock].
 */
@Composable
private fun PaywallSection(
    presenter: PaywallPresenter,
    timeFormat: TimeFormat,
    clock: WallClock,
) {
    // The app name is hardcoded here.
    //
    // remember() keys the function reference on `clock`, so it is only rebuilt when the
    // clock instance changes.
    PaywallPane(
        presenter,
        "Aparte",
        timeFormat.timeZone,
        remember(clock) { clock::now },
    )
}

/**
 * A single column for the main window body: the ongoing-transcript row first, then the
 * agenda below it.
 */
@Composable
private fun ScheduleColumn(
    koin: Koin,
    calendar: CalendarPresenter,
    timeFormat: TimeFormat,
) {
    // These arguments match Column's defaults: an empty Modifier, Top arrangement and Start
    // alignment.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Resolved by type from Koin's root scope rather than held as a stored instance.
        OngoingTranscriptRow(presenter = koin.get<OngoingTranscriptPresenter>())
        // Like the row above, the agenda presenter is looked up with koin.get on every
        // recomposition of this column, since no remember() holds the result.
        AgendaGroup(presenter = koin.get<AgendaPresenter>(), calendar = calendar, timeFormat = timeFormat)
    }
}

/** Focuses the audit browser on [source] and opens the audit view. */
private fun focusAudit(
    koin: Koin,
    windows: AppWindows,
    source: String,
) {
    // Focus is set first so the audit view is already pointed at the source when openAudit() shows
    // it.
    koin.get<AuditBrowser>().focus(source = source)
    windows.openAudit()
}
