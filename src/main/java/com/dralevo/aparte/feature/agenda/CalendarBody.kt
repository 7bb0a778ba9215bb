/*
 * Renders the calendar's main area from a CalendarUiState: a warning row when offline, a warning
 * row with a reconnect button per account in state.reconnect, then one layout picked from
 * state.view. Day and week both draw through Grid, which takes a list of (day, items) columns;
 * DayView builds those columns as one combined column or one per account in state.columns. Every
 * event is drawn by EventChip, which takes its colours from the event's sources and sends clicks
 * to CalendarPresenter.select, while day headers and the month "more" labels call openDay. Timed
 * events are positioned from CalendarModel.place, scaled onto a column HOUR_HEIGHT × 24 tall.
 */
package com.dralevo.aparte.feature.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Each hour row is 44dp, so the timed area of a day column is 24 × 44 = 1056dp tall, and event
 * offsets are scaled against that height.
 */
private val HOUR_HEIGHT = 44.dp
/**
 * A month cell shows at most this many chips; with 5 events on a day it shows 3 chips and a "more"
 * label for the other 2.
 */
private const val MONTH_ROWS = 3

/**
 * The calendar's main area: the offline and reconnect notices, then the shown period as a day
 * or week grid, a month of cells, or a list.
 */
@Composable
fun CalendarBody(
    state: CalendarUiState,
    calendar: CalendarPresenter,
    format: TimeFormat,
    modifier: Modifier = Modifier,
    onReconnect: () -> Unit,
) {
    Column(modifier.testTag(CalendarTags.ROOT)) {
        // The notice includes state.lastPassAt, formatted with the user's time format.
        if (state.offline) {
            StatusText(
                StatusKind.WARNING,
                CalendarStrings.offline(state.lastPassAt, format),
                modifier = Modifier.testTag(CalendarTags.OFFLINE).padding(12.dp, 6.dp),
            )
        }
        // Each account needing reconnection gets its own row, but every button calls the same
        // onReconnect, which takes no account argument.
        for (account in state.reconnect) {
            Row(Modifier.testTag(CalendarTags.RECONNECT).padding(12.dp, 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusText(StatusKind.WARNING, CalendarStrings.reconnect(account.label), modifier = Modifier.weight(1f))
                PushButton(CalendarStrings.RECONNECT, onReconnect, element = ElementId.CALENDAR_RECONNECT)
            }
        }
        when {
            // This check comes before the view checks, so it replaces every view when accounts
            // exist but none has a visible column; with no accounts at all, the view's own layout
            // is drawn.
            state.columns.isEmpty() && state.accounts.isNotEmpty() ->
                EmptyState(CalendarStrings.TITLE, CalendarStrings.ALL_HIDDEN)
            state.view == CalendarView.LIST -> ListView(state, calendar, format)
            state.view == CalendarView.MONTH -> MonthView(state, calendar, format)
            // DayView builds its own columns; any other view, week included, falls to the else
            // branch, which pairs each day of the period with the full item list and leaves
            // per-day filtering to Grid.
            state.view == CalendarView.DAY -> DayView(state, calendar, format)
            else -> Grid(state, calendar, format, state.period.days.map { it to state.items }, CalendarTags.WEEK)
        }
    }
}

/** The day view, one column per account or all accounts in one. */
@Composable
private fun DayView(state: CalendarUiState, calendar: CalendarPresenter, format: TimeFormat) {
    // The option labels are matched to modes by index in both directions, so they must stay in the
    // same order as DayMode.entries.
    val modes = DayMode.entries
    Column(Modifier.testTag(CalendarTags.DAY)) {
        SegmentedControl(
            options = listOf(CalendarStrings.BY_ACCOUNT, CalendarStrings.TOGETHER),
            selected = modes.indexOf(state.dayMode),
            onSelect = { calendar.setDayMode(modes[it]) },
            modifier = Modifier.testTag(CalendarTags.DAY_MODE).padding(12.dp, 6.dp),
            element = ElementId.CALENDAR_DAY_MODE,
            values = modes.map { it.id },
        )
        // Only the period's first day is used; first() requires the period to hold at least one
        // day.
        val day = state.period.days.first()
        // In TOGETHER mode there is a single column with every item; otherwise each account in
        // state.columns gets the items whose accounts contain its uid, so an event found in two
        // accounts appears in both columns.
        val columns = if (state.dayMode == DayMode.TOGETHER) {
            listOf(day to state.items)
        } else {
            state.columns.map { account -> day to state.items.filter { account.uid in it.accounts } }
        }
        Grid(state, calendar, format, columns, CalendarTags.COLUMN)
    }
}

/** Columns of hours, each with its banners on top and its timed events placed in lanes. */
@Composable
private fun Grid(
    state: CalendarUiState,
    calendar: CalendarPresenter,
    format: TimeFormat,
    columns: List<Pair<CalendarDay, List<CalendarItem>>>,
    tag: String,
) {
    // A header row of day labels and banner chips, a divider, then the scrolling hour area below.
    Column(Modifier.testTag(tag).fillMaxSize()) {
        // The 48dp start padding matches the 48dp hour-label column, which keeps each header above
        // its day column.
        Row(Modifier.fillMaxWidth().padding(start = 48.dp)) {
            for ((day, items) in columns) {
                Column(Modifier.weight(1f).padding(2.dp)) {
                    Label(
                        CalendarStrings.dayShort(day.date),
                        style = Mac.type.caption,
                        color = if (day.date == state.today) Mac.colors.accent else Mac.colors.secondaryLabel,
                        modifier = Modifier.pressable(RoundedCornerShape(4.dp), tracked(ElementId.CALENDAR_SHOW_DAY) { calendar.openDay(day.date) }),
                    )
                    // Banner items appear only here in the header; the timed area below draws only
                    // what CalendarModel.place returns.
                    for (item in CalendarModel.onDay(items, day).filter { it.banner }) {
                        EventChip(state, calendar, format, item, day, Modifier.testTag(CalendarTags.ALL_DAY))
                    }
                }
            }
        }
        HorizontalDivider()
        // weight(1f) gives the scroll area whatever height the header leaves, and verticalScroll
        // lets the full 1056dp of hours scroll inside it.
        Row(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.width(48.dp)) {
                // The labels run "00" to "23", each HOUR_HEIGHT tall, so they line up with the
                // scaled event positions.
                for (hour in 0 until 24) {
                    Label("%02d".format(hour), style = Mac.type.caption, color = Mac.colors.tertiaryLabel, modifier = Modifier.height(HOUR_HEIGHT))
                }
            }
            for ((day, items) in columns) {
                // Columns whose day.read is false are drawn at half opacity.
                BoxWithConstraints(Modifier.weight(1f).height(HOUR_HEIGHT * 24).alpha(if (day.read) 1f else 0.5f)) {
                    // coerceAtLeast(1) keeps the divisions below finite when a day's end equals
                    // its start.
                    val dayMs = (day.endMs - day.startMs).coerceAtLeast(1)
                    // Each lane is the column width divided by placed.lanes, and x is the lane
                    // index times that width; with 3 lanes, lane 2 starts two thirds across. y is
                    // placed.top as a fraction of dayMs, so on a 24-hour day an event 9 hours in
                    // gets 32,400,000 / 86,400,000 = 0.375 × 1056dp = 396dp.
                    for (placed in CalendarModel.place(items, day.startMs, day.endMs)) {
                        val lane = maxWidth / placed.lanes
                        EventChip(
                            state, calendar, format, placed.item, day,
                            Modifier
                                .offset(x = lane * placed.lane, y = maxHeight * (placed.top.toFloat() / dayMs))
                                .width(lane)
                                .height(maxHeight * ((placed.bottom - placed.top).toFloat() / dayMs)),
                        )
                    }
                }
            }
        }
    }
}

/** Weeks of day cells, each listing its first events and how many more there are. */
@Composable
private fun MonthView(state: CalendarUiState, calendar: CalendarPresenter, format: TimeFormat) {
    // Each week row has weight 1f, so weeks split the height equally and the month view does not
    // scroll.
    Column(Modifier.testTag(CalendarTags.MONTH).fillMaxSize()) {
        for (week in state.period.weeks) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                for (day in week) {
                    val items = CalendarModel.onDay(state.items, day)
                    // Days outside the anchor's month are dimmed; only the month is compared, not
                    // the year.
                    Column(Modifier.weight(1f).padding(2.dp).alpha(if (day.date.month == state.period.anchor.month) 1f else 0.5f)) {
                        Label(
                            day.date.day.toString(),
                            style = Mac.type.caption,
                            color = if (day.date == state.today) Mac.colors.accent else Mac.colors.secondaryLabel,
                        )
                        // The count shown in the label is everything after the first MONTH_ROWS
                        // chips.
                        for (item in items.take(MONTH_ROWS)) EventChip(state, calendar, format, item, day)
                        if (items.size > MONTH_ROWS) {
                            Label(
                                CalendarStrings.more(items.size - MONTH_ROWS),
                                style = Mac.type.caption,
                                color = Mac.colors.secondaryLabel,
                                modifier = Modifier.testTag(CalendarTags.MORE)
                                    .pressable(RoundedCornerShape(4.dp), tracked(ElementId.CALENDAR_SHOW_DAY) { calendar.openDay(day.date) }),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The period's days with their events, one line each. */
@Composable
private fun ListView(state: CalendarUiState, calendar: CalendarPresenter, format: TimeFormat) {
    // Padding comes after verticalScroll, so it scrolls along with the content.
    Column(Modifier.testTag(CalendarTags.LIST).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // The "nothing" label covers an empty item list; days with no events are skipped, so only
        // days that have events get a title.
        if (state.items.isEmpty()) Label(CalendarStrings.NOTHING, color = Mac.colors.secondaryLabel)
        for (day in state.period.days) {
            val items = CalendarModel.onDay(state.items, day)
            if (items.isEmpty()) continue
            Label(CalendarStrings.dayTitle(day.date), style = Mac.type.headline, modifier = Modifier.padding(top = 8.dp))
            for (item in items) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The time column has a fixed 110dp width so the chips line up across rows.
                    Label(CalendarStrings.time(item, format), style = Mac.type.callout, color = Mac.colors.secondaryLabel, modifier = Modifier.width(110.dp))
                    EventChip(state, calendar, format, item, day, Modifier.weight(1f))
                }
            }
        }
    }
}

/** One event: its title and time in its calendar's colours; a click selects it. */
@Composable
private fun EventChip(
    state: CalendarUiState,
    calendar: CalendarPresenter,
    format: TimeFormat,
    item: CalendarItem,
    day: CalendarDay,
    modifier: Modifier = Modifier,
) {
    // Selection is matched by key, not by object identity.
    val selected = state.selected?.key == item.key
    // Each source is mapped to a hex string via CalendarModel.color using the accounts and the
    // chosen colour source; nulls and strings CalendarColors.parse rejects are dropped before the
    // colours are combined with the background, theme and selection.
    val hexes = item.sources.mapNotNull { CalendarModel.color(it, state.accounts, state.colors) }
    val colors = CalendarColors.event(hexes.mapNotNull(CalendarColors::parse), Mac.colors.textBackground, Mac.theme.dark, selected)
    val shape = RoundedCornerShape(4.dp)
    // drawBehind paints a 3dp strip in the first strip colour down the left edge, so colors.strips
    // must not be empty; the inner Column's 6dp start padding keeps the text clear of it.
    Box(
        modifier
            .padding(1.dp)
            .clip(shape)
            .background(colors.fill)
            .drawBehind { drawRect(colors.strips.first(), size = Size(3.dp.toPx(), size.height)) }
            .testTag(CalendarTags.EVENT)
            .alpha(if (item.declined) 0.5f else 1f)
            .pressable(shape, tracked(ElementId.CALENDAR_SELECT_EVENT) { calendar.select(item.key) })
            .semantics { contentDescription = CalendarStrings.spoken(item, day.date, format, item.sources.map { it.calendarName }) },
    ) {
        Column(Modifier.padding(start = 6.dp, end = 2.dp)) {
            // untitled supplies the text used when the title is missing.
            Label(AgendaStrings.untitled(item.event.event.title), style = Mac.type.caption, color = colors.text, maxLines = 1)
            // Banner items show only their title; timed items add a second line with their time.
            if (!item.banner) Label(CalendarStrings.time(item, format), style = Mac.type.caption, color = colors.text, maxLines = 1)
        }
        // Conflicting events get a 6dp red dot in the top-end corner.
        if (item.conflict) {
            Box(Modifier.align(Alignment.TopEnd).width(6.dp).height(6.dp).clip(shape).background(Mac.colors.red))
        }
    }
}
