/*
 * Renders the audit browser's list and detail panes in Compose from an AuditBrowserState, and
 * sends clicks and filter changes back through AuditBrowser. ActivityList shows a header with a
 * count for the chosen category or for everything, then either an empty state or a lazy list of
 * entries split by day headers. ActivityDetail chooses one detail view per frame, in a fixed order
 * of precedence. EntryDetail lays out a single entry's header, its chain hash, an optional ask
 * button and its recorded fields.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * These drive String.short: a hash longer than 12 characters becomes its first 4 characters, an
 * ellipsis and its last 4, so a 64-character hash shows as 9 characters.
 */
private const val SHORT = 12
private const val HEAD = 4

/**
 * The filtered list of entries, grouped under day headers.
 */
@Composable
fun ActivityList(state: AuditBrowserState, browser: AuditBrowser, timeFormat: TimeFormat, modifier: Modifier = Modifier) {
    val entries = state.visibleEntries
    val category = state.category
    Column(modifier) {
        DisableSelection {
        // With no category the header reads the ALL string; otherwise it shows the category's
        // display name, and the count below follows the same choice.
        val title = category?.let { AuditStrings.category(it) } ?: AuditStrings.ALL
        // A category missing from the overview counts as zero.
        val count = if (category != null) state.overview.categories[category] ?: 0L else state.overview.total
        ListHeader(title, AuditStrings.linesInDays(count, state.days)) {
            // The activity filter appears only when no category is chosen; options are matched to
            // ActivityFilter.entries by position, so their order must follow that enum's order.
            if (category == null) Segments(
                options = listOf(AuditStrings.ALL, AuditStrings.ACTIONS, AuditStrings.ALERTS),
                selected = ActivityFilter.entries.indexOf(state.activity),
                onSelect = { index -> browser.setActivity(ActivityFilter.entries[index]) },
                modifier = Modifier.fillMaxWidth().testTag("audit-filter"),
                element = ElementId.AUDIT_FILTER,
                values = ActivityFilter.entries.map { f -> filterValue(f) },
            ) else Label(AuditStrings.describe(category), Mac.type.callout, Mac.colors.secondaryLabel)
        }
        if (entries.isEmpty()) Empty() else {
            // byDay interleaves DayRow headers with entry items, using state.now and the format's
            // time zone to place each entry's timestamp under a day.
            val rows = byDay(entries, state.now, timeFormat.timeZone) { it.at }
            LazyColumn(Modifier.fillMaxSize().padding(start = 8.dp, top = 4.dp, end = 8.dp).testTag("audit-list")) {
                // Items are keyed by entry id and headers by label, so header labels must be
                // distinct, because a LazyColumn throws on duplicate keys.
                items(rows, key = { if (it is DayRow.Item) it.value.id else (it as DayRow.Header).label }) { row ->
                    when (row) {
                        is DayRow.Header -> Label(row.label, Mac.type.subheadline, Mac.colors.secondaryLabel)
                        is DayRow.Item -> EntryRow(row.value, row.value.id == state.selected, browser, timeFormat)
                    }
                }
                // A trailing spacer keeps the last row clear of the pane's bottom edge.
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
        }
    }
}

@Composable
private fun EntryRow(entry: AuditEntry, selected: Boolean, browser: AuditBrowser, timeFormat: TimeFormat) {
    val c = Mac.colors
    // Clicking opens the entry by id, and the row is highlighted when its id equals
    // state.selected.
    AuditRow(selected, onClick = { browser.open(entry.id) }, element = ElementId.AUDIT_OPEN_ENTRY) {
        IconDisc(icon = AuditIcon.of(entry.category), tone = AuditKit.tone(entry.category))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title takes the remaining width and shares a baseline with the clock time on
                // its right.
                Label(entryTitle(entry), Mac.type.body.copy(fontWeight = FontWeight.Medium), modifier = Modifier.weight(1f).alignByBaseline(), maxLines = 1)
                Label(timeFormat.clock(entry.at), Mac.type.subheadline, c.secondaryLabel, Modifier.alignByBaseline(), maxLines = 1)
            }
            // listOfNotNull drops a null subtitle, so the line is either "Category · subtitle" or
            // just the category name.
            Label(
                listOfNotNull(AuditStrings.category(entry.category), sub(entry)).joinToString(" · "),
                Mac.type.subheadline, c.secondaryLabel, maxLines = 1,
            )
        }
    }
}

/**
 * A null result means nothing worth adding, and EntryRow then shows the category alone.
 */
private fun sub(entry: AuditEntry): String? = when (entry.category) {
    // The summary, unless it is blank or merely repeats the title.
    AuditCategory.AI, AuditCategory.NETWORK ->
        entry.summary.takeIf(String::isNotBlank)?.takeIf { it != entryTitle(entry) }
    // Otherwise the first recorded field and its value.
    else -> entry.detail.entries.firstOrNull()?.let { (k, v) -> "${AuditActions.field(k)}: ${AuditStrings.secret(v)}" }
}

@Composable
fun ActivityDetail(state: AuditBrowserState, browser: AuditBrowser, timeFormat: TimeFormat, ask: ((Long) -> Unit)?, modifier: Modifier = Modifier) {
    Box(modifier) {
        val detail = state.detail
        // The selected entry is looked up in all entries rather than in visibleEntries, so it
        // stays open after a filter hides it from the list.
        val entry = state.entries.firstOrNull { it.id == state.selected }
        when {
            // Order sets precedence: AI detail wins over HTTP detail, which wins over a plain
            // entry, and the pick prompt shows only when none of these applies.
            detail != null -> AiDetail(detail, state, browser, timeFormat, ask)
            state.httpDetail != null -> HttpDetailView(state.httpDetail, state, browser, timeFormat)
            entry != null -> EntryDetail(entry, timeFormat, now = state.now, ask = ask)
            else -> Pick()
        }
    }
}

// Detail for a plain entry: its header, then the recorded fields with source, trace and hash.
@Composable
fun EntryDetail(entry: AuditEntry, timeFormat: TimeFormat, now: Long = entry.at, ask: ((Long) -> Unit)? = null) {
    val c = Mac.colors
    Column(Modifier.fillMaxSize().testTag("audit-detail")) {
        PaneTop {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(AuditStrings.category(entry.category), AuditKit.tone(entry.category))
                // now defaults to entry.at, so unless a caller passes the browser's clock, the
                // moment is measured against the entry's own time.
                Label(AuditKit.moment(entry.at, now, timeFormat), Mac.type.callout, c.secondaryLabel, maxLines = 1)
                Spacer(Modifier.weight(1f))
                AuditGlyph(AuditIcon.CHECK, AuditKit.color(Tone.GREEN), size = 12.dp)
                // Only the shortened hash appears here, while the full hash is listed among the
                // rows below.
                Label("${AuditStrings.IN_CHAIN} · ${entry.hash.short()}", Mac.type.subheadline, c.secondaryLabel, maxLines = 1)
            }
            Heading(entryTitle(entry), AuditKit.title)
            // The ask button appears only when a callback is supplied, and it passes the entry's
            // id.
            if (ask != null) DisableSelection {
                TintButton(AuditStrings.ASK_LINE, onClick = { ask(entry.id) }, element = ElementId.AUDIT_ASK_ABOUT)
            }
        }
        HorizontalDivider()
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Rows keep this order: recorded fields in the map's iteration order with values
            // passed through secret, then source and trace when present, and the hash always last.
            val rows = buildList {
                entry.detail.forEach { (k, v) -> add(AuditActions.field(k) to AuditStrings.secret(v)) }
                entry.source?.let { add("source" to it) }
                entry.trace?.let { add(AuditStrings.TRACE to it) }
                add("hash" to entry.hash)
            }
            // An empty record states its thinness instead of leaving a blank column.
            if (entry.detail.isEmpty()) Label(AuditStrings.NO_DETAIL, Mac.type.callout, c.secondaryLabel)
            // KeyValues is drawn even for an empty record, since the hash row is always present.
            KeyValues(rows)
        }
    }
}

// Shortens a long hash to its first and last few characters.
private fun String.short(): String = if (length > SHORT) "${take(HEAD)}…${takeLast(HEAD)}" else this
