/*
 * Renders the network section of an audit browser: a day-grouped list of recorded HTTP calls with
 * a direction filter, and a detail column for the selected call. NetworkList reads list data and
 * the current selection from AuditBrowserState and sends filter changes and row clicks to
 * AuditBrowser. NetworkDetail shows HttpDetailView when the state holds an httpDetail. Small
 * helpers turn an HttpCall into badge text, status text, tones, a URL and a curl command, and both
 * the row and detail views share them. NetworkDetail provides the copy callback through
 * LocalAuditCopy, and HttpDetailView reads it from there.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.Direction
import com.dralevo.aparte.core.audit.HttpCall
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** Status-code band cut-offs for [statusTone]: below [WARN] green, below [ERROR] orange, else red. */
private const val WARN = 300

private const val ERROR = 400

/** Header-table name column as a fraction of the row width. */
private const val HEADER_NAME = .34f

/**
 * Network pane list: the HTTP call list with a direction filter ([NetworkFilter]) and a summary
 * header, grouped by day. Values are read from [AuditBrowserState]; interactions route through [AuditBrowser].
 */
@Composable
fun NetworkList(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
) {
    val calls = state.visibleHttp
    Column(modifier) {
        DisableSelection {
            // The count comes from state.http.size, not from the filtered calls, so it shows the
            // total for the period whatever direction filter is active.
            ListHeader(AuditStrings.NETWORK, AuditStrings.inDays(state.http.size, state.days)) {
                val filters = NetworkFilter.entries
                // The label list order must match NetworkFilter.entries order: the selected index
                // is the position of state.network in entries, and a tapped index is mapped back
                // through filters[it]. Adding a filter entry means adding its label in the same
                // position.
                Segments(
                    listOf(AuditStrings.NETWORK_ALL, AuditStrings.NETWORK_AI, AuditStrings.NETWORK_OTHER),
                    filters.indexOf(state.network),
                    { browser.setNetwork(filters[it]) },
                    Modifier.fillMaxWidth().testTag("audit-filter"),
                    element = ElementId.AUDIT_FILTER,
                    values = filters.map { filterValue(it) },
                )
                Label(AuditStrings.networkSummary(state.overview), Mac.type.callout, Mac.colors.secondaryLabel, maxLines = 1)
            }
            // When the filter leaves nothing to show, the Empty placeholder replaces the list, and
            // byDay is never called.
            if (calls.isEmpty()) {
                Empty()
            } else {
                // `rows` is flat: day headers interleaved with calls, one LazyColumn item per row.
                val rows = byDay(calls, state.now, timeFormat.timeZone) { call: HttpCall -> call.entry.at }
                LazyColumn(Modifier.fillMaxSize().padding(start = 8.dp, top = 4.dp, end = 8.dp).testTag("audit-network")) {
                    // Compose requires LazyColumn keys to be unique, so each day label must occur
                    // once and must never equal an entry id. Keying by id keeps a row's state
                    // attached to its call as new rows are inserted above it.
                    items(
                        rows,
                        key = { row: DayRow<HttpCall> ->
                            if (row is DayRow.Item) row.value.entry.id else (row as DayRow.Header).label
                        },
                    ) { row: DayRow<HttpCall> ->
                        when (row) {
                            is DayRow.Header -> DayHeader(row.label)
                            is DayRow.Item -> HttpRow(row.value, state.selected == row.value.entry.id, browser, timeFormat)
                        }
                    }
                    // A trailing keyless spacer item gives the last row 8dp of room inside the
                    // scrolling content.
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }
}

/** Row badge text: the HTTP method for outgoing calls, otherwise the incoming/browser badge. */
private fun method(call: HttpCall): String = when (call.direction) {
    Direction.INCOMING -> AuditStrings.INCOMING_BADGE
    Direction.BROWSER -> AuditStrings.BROWSER_BADGE
    // Outgoing calls show their recorded verb verbatim, for example GET.
    Direction.OUTGOING -> call.method
}

/** Outgoing HTTP verbs are neutral grey; the incoming/browser badges are orange. */
private fun methodTone(call: HttpCall): Tone =
    if (call.direction == Direction.OUTGOING) Tone.GRAY else Tone.ORANGE

/** Chip tone for a call's purpose badge. */
private fun purposeTone(purpose: String): Tone = when (purpose) {
    in AuditBrowserState.AI_PURPOSES -> Tone.PURPLE
    "oauth", "oauth_login", "oauth_return", "calendar_google", "calendar_microsoft" -> Tone.BLUE
    "analytics", "firebase", "firebase_installations" -> Tone.TEAL
    else -> Tone.GRAY
}

/** Status text: the browser marker, `failed` on an error, the HTTP code, or a dash when absent. */
private fun status(call: HttpCall): String = when {
    // Order matters here. A browser call shows the browser marker even if it has an error, and an
    // error outranks any status code, so a call with 500 and an error reads failed.
    call.direction == Direction.BROWSER -> AuditStrings.BROWSER
    call.error != null -> AuditStrings.FAILED
    else -> call.status?.toString() ?: "\u2014"
}

/**
 * Checks run in order. An error is red whatever the code, and a missing code is grey. Otherwise
 * 204 is green (below 300), 302 is orange (below 400), and 404 or 500 is red. Browser calls are
 * not special-cased, so their tone still follows error and code.
 */
private fun statusTone(call: HttpCall): Tone {
    val code = call.status
    return when {
        call.error != null -> Tone.RED
        code == null -> Tone.GRAY
        code < WARN -> Tone.GREEN
        code < ERROR -> Tone.ORANGE
        else -> Tone.RED
    }
}

/**
 * One call row: method badge, `host+path` (mono) and time on line 1; purpose chip, coloured status
 * and `out ↑ · in ↓` bytes on line 2.
 */
@Composable
@Suppress("LongMethod")
private fun HttpRow(call: HttpCall, selected: Boolean, browser: AuditBrowser, timeFormat: TimeFormat) {
    val c = Mac.colors
    // The highlight comes from NetworkList, which compares state.selected with this call's id. A
    // click opens the same id through the browser.
    AuditRow(
        selected = selected,
        onClick = { browser.open(call.entry.id) },
        element = ElementId.AUDIT_OPEN_ENTRY,
    ) {
        MethodBadge(method(call), methodTone(call))
        // weight(1f) lets the text column take all the width left after the method badge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The path has weight 1f and a single line, so it shrinks first and the time keeps
                // its natural width. alignByBaseline on both labels lines up the mono path and the
                // time despite their different fonts.
                Label(
                    "${call.host}${call.path}",
                    AuditKit.mono,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                    maxLines = 1,
                )
                Label(
                    timeFormat.clock(call.entry.at),
                    Mac.type.subheadline,
                    c.secondaryLabel,
                    Modifier.alignByBaseline(),
                    1,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Chip(AuditStrings.badge(call.purpose), purposeTone(call.purpose))
                Label(
                    status(call),
                    Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    AuditKit.color(statusTone(call)),
                    maxLines = 1,
                )
                // Request bytes are marked with ↑ and response bytes with ↓.
                Label(
                    "${AuditStrings.bytes(call.requestBytes)} ↑ · ${AuditStrings.bytes(call.responseBytes)} ↓",
                    Mac.type.subheadline,
                    c.secondaryLabel,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Detail column, or the pick prompt when nothing is selected. */
@Composable
fun NetworkDetail(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    copy: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The copy callback is scoped to this subtree, so HttpDetailView and its children read it
        // through LocalAuditCopy.
        CompositionLocalProvider(LocalAuditCopy provides copy) {
            val detail = state.httpDetail
            // A null httpDetail means nothing is selected, so the pick prompt is shown.
            if (detail == null) Pick() else HttpDetailView(detail, state, browser, timeFormat)
        }
    }
}

/** Rebuilds the call as a curl command; header values pass through [AuditStrings.secret]. */
fun curl(call: HttpCall): String = buildString {
    // The URL is wrapped in single quotes. Each header follows on its own line after a
    // backslash-newline continuation, so the result runs as one shell command. Only the method,
    // URL and headers go into the command.
    append("curl -X ").append(call.method).append(" '").append(url(call)).append("'")
    call.requestHeaders.forEach { (name, value) ->
        append(" \\\n  -H '").append(name).append(": ").append(AuditStrings.secret(value)).append("'")
    }
}

private fun url(call: HttpCall): String = buildString {
    append(call.scheme).append("://").append(call.host).append(call.path)
    val query = call.query
    if (query.isNotEmpty()) append("?").append(query)
}

/** Call detail: header (badge + purpose + time + copy curl + URL), fact grid, linked AI calls,
 *  header tables, and request/response body cards. */
@Composable
@Suppress("LongMethod")
fun HttpDetailView(detail: HttpDetail, state: AuditBrowserState, browser: AuditBrowser, timeFormat: TimeFormat) {
    val call = detail.call
    val c = Mac.colors
    val copy = LocalAuditCopy.current
    // The non-null check matters because without it an untraced call would link to every untraced
    // entry, since null equals null.
    val linked = state.calls.filter { it.entry.trace != null && it.entry.trace == call.entry.trace }
    Column(Modifier.fillMaxSize().testTag("audit-detail")) {
        PaneTop {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                MethodBadge(method(call), methodTone(call))
                // The outgoing chip appears only for outgoing calls, next to the verb badge.
                if (call.direction == Direction.OUTGOING) Chip(AuditStrings.OUTGOING, Tone.GRAY, weight = FontWeight.Normal)
                Chip(AuditStrings.badge(call.purpose), purposeTone(call.purpose))
                Label(AuditKit.moment(call.entry.at, state.now, timeFormat), Mac.type.callout, c.secondaryLabel, maxLines = 1)
                Spacer(Modifier.weight(1f))
                // The copy button appears only for outgoing calls, which are the ones curl
                // rebuilds from a verb, URL and headers.
                if (call.direction == Direction.OUTGOING) {
                    DisableSelection {
                        PushButton(AuditStrings.COPY_CURL, onClick = { copy(curl(call)) }, element = ElementId.AUDIT_COPY_CURL)
                    }
                }
            }
            Label(url(call), AuditKit.mono.copy(fontSize = Mac.type.callout.fontSize, lineHeight = Mac.type.callout.lineHeight))
            // The nine facts fill a three-column grid. The status cell adds the error after a dot,
            // for example failed · timeout. Stored reads full if either a request or a response
            // blob exists.
            FactGrid(3, listOf(
                AuditStrings.HTTP_STATUS to (status(call) + (call.error?.let { " · $it" } ?: "")),
                AuditStrings.DURATION to AuditStrings.duration(call.durationMs),
                AuditStrings.ATTEMPT to call.attempt.toString(),
                AuditStrings.SENT to AuditStrings.bytes(call.requestBytes),
                AuditStrings.RECEIVED to AuditStrings.bytes(call.responseBytes),
                AuditStrings.OPENED_BY to AuditStrings.purpose(call.purpose),
                AuditStrings.STORED to (if (call.requestBlob != null || call.responseBlob != null) AuditStrings.STORED_FULL else AuditStrings.STORED_NONE),
                AuditStrings.COLUMN_DESTINATION to call.host,
                AuditStrings.TRACKING to (call.entry.trace ?: "\u2014"),
            ))
            // Each linked call gets one row, which opens that entry through openAi instead of
            // open.
            linked.forEach { ai ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AuditGlyph(AuditIcon.AI, AuditKit.color(Tone.PURPLE), size = 13.dp)
                    LinkText(
                        "${AuditStrings.linkedSend(AuditStrings.function(ai.function))} · ${AuditKit.momentLower(ai.entry.at, state.now, timeFormat)}",
                        onClick = { browser.openAi(ai.entry.id) },
                        element = ElementId.AUDIT_OPEN_ENTRY,
                    )
                }
            }
        }
        // The divider separates the fixed top section from the scrolling body below.
        HorizontalDivider()
        // weight(1f) gives the scroll area all the height left under the top section, so only the
        // headers and bodies scroll.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The request table's meta text is its header count, while the response table uses the
            // status code.
            Headers(AuditStrings.REQUEST_HEADERS, AuditStrings.headers(call.requestHeaders.size), call.requestHeaders)
            AuditCard {
                CardHeader(AuditStrings.REQUEST_BODY, AuditStrings.bytes(call.requestBytes))
                // The flag tells Body whether a stored request blob exists for this call.
                Body(detail.request, call.requestBlob != null, 170.dp)
            }
            // A missing status code becomes an empty meta string rather than the dash shown
            // elsewhere.
            Headers(AuditStrings.RESPONSE_HEADERS, call.status?.toString().orEmpty(), call.responseHeaders)
            AuditCard {
                CardHeader(AuditStrings.RESPONSE_BODY, AuditStrings.bytes(call.responseBytes))
                Body(detail.response, call.responseBlob != null, 170.dp)
            }
        }
    }
}

/** A stored header table; values pass through [AuditStrings.secret]. */
@Composable
private fun Headers(title: String, meta: String, headers: List<Pair<String, String>>) {
    val c = Mac.colors
    AuditCard {
        CardHeader(title, meta)
        // An empty list gets a single none label; the loop below then draws nothing.
        if (headers.isEmpty()) Label(AuditStrings.NONE, Mac.type.callout, c.secondaryLabel, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        headers.forEach { (name, value) ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The name column takes 34% of the row and the value the remaining 66%, so long
                // values wrap within their own column.
                Label(name, AuditKit.mono, c.secondaryLabel, Modifier.weight(HEADER_NAME))
                Label(AuditStrings.secret(value), AuditKit.mono, modifier = Modifier.weight(1f - HEADER_NAME))
            }
        }
    }
}
