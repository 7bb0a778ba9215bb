/*
 * Renders the agenda section from two presenters' state flows. AgendaGroup collects both states
 * and draws a header whose tap toggles collapse through the agenda presenter. The calendar summary
 * row follows it, and when expanded the section lists event rows under part headers, with a
 * show-more button. Each event row turns its sources into colour dots through Dots, which parses
 * hex strings with color and falls back to the accent colour. Taps are handed back to the
 * presenters (toggle, showMore, open, show); the composables hold no remembered state of their
 * own.
 */
package com.dralevo.aparte.feature.agenda

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.calendar.EventSource
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The agenda section: a collapsible "Agenda" header, the Calendar row beneath it, and,
 * when expanded, the upcoming events grouped under part headers.
 *
 * Each event row carries up to three source-colour dots, the time and the title.
 *
 * It owns no logic: the presenter decides visibility and grouping.
 */
@Composable
fun AgendaGroup(
    presenter: AgendaPresenter,
    calendar: CalendarPresenter,
    format: TimeFormat,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected before the visibility check, so a hidden section emits nothing at
    // all, including the calendar row.
    val state by presenter.state.collectAsState()
    val calendarState by calendar.state.collectAsState()
    if (!state.visible) return

    val c = Mac.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("agenda-group")
            .accessibilityGroup(AgendaStrings.TITLE)
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The Agenda group header — a chevron-disclosed toggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("agenda-header")
                .pressable(
                    shape = RoundedCornerShape(5.dp),
                    onClick = tracked(ElementId.AGENDA_TOGGLE, presenter::toggle),
                )
                .semantics {
                    // The description names what a tap will do, not the current state: a collapsed
                    // section announces the expand string.
                    contentDescription = if (state.collapsed) AgendaStrings.EXPAND else AgendaStrings.COLLAPSE
                }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.CALENDAR, c.secondaryLabel, size = 13.dp)
            Spacer(Modifier.width(6.dp))
            // The weighted title takes the leftover width, which pushes the chevron to the
            // trailing edge.
            Label(
                AgendaStrings.TITLE,
                style = Mac.type.subheadline,
                color = c.secondaryLabel,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            GlyphIcon(
                if (state.collapsed) Glyph.CHEVRON_RIGHT else Glyph.CHEVRON_DOWN,
                tint = c.tertiaryLabel,
                size = 10.dp,
            )
        }

        // The Calendar row: the connected-accounts summary.
        CalendarRow(calendarState, calendar)

        // The empty message depends on rows, but the loop below reads shown and the button reads
        // more, so each of the three is checked on its own.
        if (!state.collapsed) {
            if (state.rows.isEmpty()) {
                Label(
                    AgendaStrings.EMPTY,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }

            // A part header wherever the part changes from the row before.
            var renderedPart: AgendaPart? = null
            // Headers are emitted on each change between consecutive rows, not once per part:
            // parts A, A, B, A yield headers A, B, A. renderedPart starts null, so a first row
            // with a non-null part always gets a header.
            for (row in state.shown) {
                if (row.part != renderedPart) {
                    renderedPart = row.part
                    Label(
                        AgendaStrings.part(row.part),
                        style = Mac.type.caption,
                        color = c.tertiaryLabel,
                        modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                    )
                }
                // Each lambda captures its own row, so a tap opens that row's event in the
                // calendar presenter.
                EventRow(row, format, onClick = { calendar.show(row.event) })
            }

            // Shown only for a positive count, and the label is built from that same count.
            if (state.more > 0) {
                PushButton(
                    text = AgendaStrings.more(state.more),
                    onClick = presenter::showMore,
                    modifier = Modifier.testTag("agenda-more").padding(start = 6.dp, top = 2.dp),
                    element = ElementId.AGENDA_SHOW_MORE,
                )
            }
        }

        // Bottom spacing after the group.
        Spacer(Modifier.padding(bottom = 6.dp))
    }
}

/**
 * The Calendar row — the number of connected accounts. Tap to open the calendar.
 */
@Composable
private fun CalendarRow(state: CalendarUiState, calendar: CalendarPresenter) {
    // With zero accounts the trailing badge is hidden, but the spoken description still includes
    // the account phrase built from zero.
    val count = state.accounts.size
    val open = state.open
    ListRow(
        selected = open,
        onClick = tracked(ElementId.CALENDAR_OPEN, calendar::open),
        modifier = Modifier
            .testTag("calendar-row")
            .semantics(mergeDescendants = true) {
                // Descendants are merged, and this explicit description gives the merged node a
                // single title-and-count phrase.
                contentDescription = "${CalendarStrings.TITLE}, ${CalendarStrings.accounts(count)}"
            },
    ) {
        GlyphIcon(Glyph.CALENDAR, tint = ListRowDefaults.tint(Mac.colors.accent), size = 14.dp)
        Spacer(Modifier.width(6.dp))
        Label(
            CalendarStrings.TITLE,
            style = Mac.type.body,
            color = ListRowDefaults.label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        if (count > 0) {
            Label(
                count.toString(),
                style = Mac.type.caption,
                color = ListRowDefaults.secondaryLabel,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun EventRow(row: AgendaRow, format: TimeFormat, onClick: () -> Unit) {
    val c = Mac.colors
    // Declined status and sources are read from the wrapper row.event; the title and meeting link
    // are read from the inner event.
    val event = row.event.event

    // The alpha applies to the whole row, dots and glyphs included, so a declined event fades as
    // one unit.
    ListRow(
        selected = false,
        onClick = onClick,
        modifier = Modifier
            .testTag("agenda-row")
            // A row you said no to stays visible, faded — not removed.
            .alpha(if (row.event.declined) 0.5f else 1f)
            .semantics(mergeDescendants = true) { contentDescription = AgendaStrings.spoken(row, format) },
        element = ElementId.AGENDA_OPEN_EVENT,
    ) {
        // Source colours may be null; Dots keeps them and draws the fallback colour for them.
        Dots(row.event.sources.map(EventSource::color))
        Spacer(Modifier.width(6.dp))
        Label(
            AgendaStrings.time(row.event, format),
            style = Mac.type.caption,
            color = c.secondaryLabel,
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        Label(
            AgendaStrings.untitled(event.title),
            style = Mac.type.body,
            color = c.label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The video glyph marks only the presence of a meeting link; the row's tap still opens the
        // event rather than the link.
        if (event.meetingUrl != null) {
            GlyphIcon(Glyph.VIDEO, tint = c.secondaryLabel, size = 12.dp)
        }
    }
}

/** Up to three distinct source-colour dots. */
@Composable
private fun Dots(colors: List<String?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Duplicates are removed before the cut, so the dots show the first three different
        // values. For example, red, red, blue, null, green draws red, blue, and an accent-coloured
        // dot for null. Two different unparseable strings would also both draw as accent.
        for (hex in colors.distinct().take(3)) {
            // A dot whose string fails to parse is still drawn, in the accent colour, rather than
            // skipped.
            val fill = color(hex) ?: Mac.colors.accent
            Canvas(Modifier.size(8.dp)) { drawCircle(fill) }
        }
    }
}

/**
 * A `#rrggbb` string into a [Color]. `null` on anything else, which leaves the caller to
 * fall back rather than guess.
 */
internal fun color(hex: String?): Color? {
    // The "#" is optional, and the length check is applied after it is removed. So "ff8800" is
    // accepted, while three-digit or eight-digit forms return null.
    val digits = hex?.removePrefix("#")?.takeIf { it.length == 6 } ?: return null
    val value = digits.toLongOrNull(16) ?: return null
    // The OR sets the top byte to full alpha: "ff8800" becomes 0xFFFF8800, an opaque colour,
    // because Color(Long) reads the value as ARGB.
    return Color(0xFF000000L or value)
}
