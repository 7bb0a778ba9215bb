/*
 * Builds the calendar's side panel as one scrolling column that shows Detail when state.selected
 * is set and Overview otherwise. Overview lists per-account counts, the conflicts, each account's
 * calendars with checkboxes and an "only" toggle, a connect button and the colour-source control;
 * each control calls a CalendarPresenter method, and the panel redraws from the state that
 * results. Detail shows the selected event's facts and actions, and its conflict buttons select
 * the other event, so moving between events and back is driven entirely by the selection held in
 * state.
 */
package com.dralevo.aparte.feature.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SectionHeader
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The calendar's side panel: the selected event's detail, or else the period's summary,
 * conflicts, the calendars to show and the colour source.
 */
@Composable
fun CalendarPanel(
    state: CalendarUiState,
    calendar: CalendarPresenter,
    format: TimeFormat,
    width: Dp,
    onConnect: () -> Unit,
) {
    // The whole panel scrolls; padding is applied after verticalScroll, so it scrolls with the
    // content.
    Column(
        Modifier
            .testTag(CalendarTags.PANEL)
            .width(width)
            .fillMaxHeight()
            .background(Mac.colors.windowBackground)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val selected = state.selected
        // Any selection replaces the overview; the detail's back button calls calendar.back.
        if (selected != null) Detail(state, calendar, format, selected) else Overview(state, calendar, format, onConnect)
    }
}

/**
 * Lists sections in a fixed order: busy counts, conflicts, calendars, connect, colours, then the
 * read-only note.
 */
@Composable
private fun Overview(state: CalendarUiState, calendar: CalendarPresenter, format: TimeFormat, onConnect: () -> Unit) {
    SectionHeader(CalendarStrings.BUSY)
    for (account in state.columns) {
        // Counts the items whose accounts contain this uid; an account missing from state.busy is
        // shown with 0.
        Label("${account.label}: ${CalendarStrings.events(state.items.count { account.uid in it.accounts }, state.busy[account.uid] ?: 0)}", style = Mac.type.callout)
    }
    SectionHeader(CalendarStrings.CONFLICTS, Modifier.testTag(CalendarTags.CONFLICTS))
    if (state.conflicts.isEmpty()) Label(CalendarStrings.NO_CONFLICTS, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
    for (conflict in state.conflicts) {
        // Clicking passes the conflict itself to calendar.select, and the line's date is computed
        // in state.zone.
        Label(
            CalendarStrings.conflictLine(conflict, CalendarModel.date(conflict.start, state.zone), format),
            style = Mac.type.callout,
            color = Mac.colors.red,
            modifier = Modifier.pressable(RoundedCornerShape(4.dp), tracked(ElementId.CALENDAR_SHOW_CONFLICT) { calendar.select(conflict) }),
        )
    }
    SectionHeader(CalendarStrings.CALENDARS, Modifier.testTag(CalendarTags.AGENDAS))
    // Loops over every account, not just those with columns, so an account whose calendars are all
    // hidden is still listed and can be turned back on.
    for (account in state.accounts) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Label(account.label, style = Mac.type.headline, modifier = Modifier.weight(1f), maxLines = 1)
            // The label flips to ALL while this account is state.only; both labels call
            // calendar.only with the same uid.
            PushButton(
                if (state.only == account.uid) CalendarStrings.ALL else CalendarStrings.ONLY,
                onClick = { calendar.only(account.uid) },
                modifier = Modifier.testTag(CalendarTags.only(account.uid)),
                element = ElementId.CALENDAR_ONLY_ACCOUNT,
            )
        }
        // A warning shows only when CalendarStrings.state returns text for the account's state.
        CalendarStrings.state(account.account.state)?.let { StatusText(StatusKind.WARNING, it, Mac.type.caption) }
        for (entry in account.calendars) {
            // The tint uses the calendar's own colour and falls back to the account colour when it
            // is null.
            Checkbox(
                checked = state.visible(account.uid, entry.remoteId),
                onChange = { calendar.toggleCalendar(account.uid, entry.remoteId) },
                label = entry.name,
                modifier = Modifier.testTag(CalendarTags.calendar(account.uid, entry.remoteId)),
                tint = CalendarColors.parse(entry.color ?: account.color),
            )
        }
    }
    PushButton(CalendarStrings.CONNECT, onConnect, Modifier.testTag(CalendarTags.CONNECT), element = ElementId.CALENDAR_CONNECT_ACCOUNT)
    SectionHeader(CalendarStrings.COLORS)
    // As in the day-mode control, options and ColorSource.entries are matched by index, so their
    // orders must agree.
    val sources = ColorSource.entries
    SegmentedControl(
        options = listOf(CalendarStrings.FROM_CALENDAR, CalendarStrings.FROM_ACCOUNT),
        selected = sources.indexOf(state.colors),
        onSelect = { calendar.setColors(sources[it]) },
        modifier = Modifier.testTag(CalendarTags.COLORS),
        element = ElementId.CALENDAR_COLORS,
        values = sources.map { it.id },
    )
    HorizontalDivider()
    Label(CalendarStrings.READ_ONLY, style = Mac.type.caption, color = Mac.colors.secondaryLabel)
}

@Composable
private fun Detail(state: CalendarUiState, calendar: CalendarPresenter, format: TimeFormat, item: CalendarItem) {
    val event = item.event.event
    // The date is computed in state.zone and used for both the title line and the window check
    // below.
    val date = CalendarModel.date(item.start, state.zone)
    Column(Modifier.testTag(CalendarTags.DETAIL), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ToolbarButton(Glyph.CHEVRON_LEFT, CalendarStrings.CALENDARS, onClick = calendar::back, modifier = Modifier.testTag(CalendarTags.BACK), element = ElementId.CALENDAR_BACK)
        Label(AgendaStrings.untitled(event.title), style = Mac.type.title3)
        Label("${CalendarStrings.dayTitle(date)} · ${CalendarStrings.time(item, format)}", style = Mac.type.callout, color = Mac.colors.secondaryLabel)
        CalendarStrings.relative(item, state.now)?.let { Label(it, style = Mac.type.callout, color = Mac.colors.secondaryLabel) }
        // Shows a note when the event's date lies outside state.window.
        if (!state.window.contains(date)) Label(CalendarStrings.OUTSIDE, style = Mac.type.caption, color = Mac.colors.secondaryLabel, modifier = Modifier.testTag(CalendarTags.OUTSIDE))
        // The join button appears only when CalendarModel.joinable is true at state.now.
        if (CalendarModel.joinable(item, state.now)) {
            PushButton(CalendarStrings.join(event.meetingApp), { calendar.openMeeting(item.key) }, Modifier.testTag(CalendarTags.JOIN), prominent = true, glyph = Glyph.VIDEO)
        }
        // Shown only when the event has a web link; the label names the provider of the first
        // source.
        if (event.webLink != null) {
            PushButton(CalendarStrings.answerIn(item.sources.first().provider), { calendar.openInCalendar(item.key) }, element = ElementId.AGENDA_OPEN_IN_CALENDAR)
        }
        // One line per source; an account not found in state falls back to its raw uid.
        Fact(CalendarStrings.FROM, item.sources.joinToString("\n") { source -> "${state.account(source.accountUid)?.label ?: source.accountUid} · ${source.calendarName}" })
        // Shown only when the event was found in more than one account.
        if (item.accounts.size > 1) Label(CalendarStrings.arrivedIn(item.accounts.size), style = Mac.type.caption, color = Mac.colors.secondaryLabel)
        // Warns when any of the event's accounts is in the RECONNECT state.
        if (item.accounts.any { state.account(it)?.account?.state == AccountState.RECONNECT }) {
            StatusText(StatusKind.WARNING, CalendarStrings.STALE, Mac.type.caption)
        }
        event.location?.let { Fact(CalendarStrings.LOCATION, it) }
        Fact(CalendarStrings.RESPONSE, CalendarStrings.myResponse(event.myResponse))
        event.organizer?.let { Fact(AgendaStrings.ORGANIZER, it) }
        // Each attendee shows a name, or else an email; attendees with neither are left out.
        if (event.attendees.isNotEmpty()) Fact(AgendaStrings.ATTENDEES, event.attendees.mapNotNull { it.name ?: it.email }.joinToString("\n"))
        event.description?.let { Fact(CalendarStrings.DESCRIPTION, it) }
        // Each conflict involving this item names the other event, and its button selects that
        // event, replacing this detail.
        for (conflict in state.conflictsOf(item.key)) {
            val other = conflict.other(item.key)
            StatusText(StatusKind.ERROR, "${CalendarStrings.CONFLICT}: ${AgendaStrings.untitled(other.event.event.title)}", Mac.type.callout)
            PushButton(CalendarStrings.SHOW_OTHER, { calendar.select(other.key) }, element = ElementId.CALENDAR_SHOW_CONFLICT)
        }
    }
}

/**
 * A caption-styled title above a callout-styled value.
 */
@Composable
private fun Fact(title: String, value: String) {
    Column {
        Label(title, style = Mac.type.caption, color = Mac.colors.secondaryLabel)
        Label(value, style = Mac.type.callout)
    }
}
