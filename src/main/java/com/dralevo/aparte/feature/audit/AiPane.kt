/*
 * Renders the audit screen's AI-call pane: a list of recorded AI calls grouped by day, and a
 * detail view of the selected call. Everything shown is read from AuditBrowserState, and every
 * user action goes back through AuditBrowser calls such as setTrigger, focus, openAi, setTab,
 * showHttp and showPrompt. The list never changes state itself. marks reads the chat presenter's
 * state so that each row can flag calls the chat attached or cited. The detail view splits a
 * call's parts into system instructions and everything else, then shows one tab at a time, chosen
 * by state.tab.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PartRole
import com.dralevo.aparte.core.audit.StoredPart
import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** The calls the chat has attached, and those its latest answer cites. */
@Composable
internal fun marks(chat: AuditChatPresenter): ChatMarks {
    // collectAsState subscribes to the chat state, so the marks are recomputed whenever the chat
    // changes.
    val state by chat.state.collectAsState()
    // With no turns yet, latest is null: attached is then only the chat's own pending list, and
    // cited is empty.
    val latest = state.turns.lastOrNull()
    // Attached merges the chat-level list with the latest turn's list, and toSet drops duplicates;
    // for example [3, 5] plus [5, 7] gives {3, 5, 7}. Cited comes only from the latest turn, so
    // citations from earlier answers are not marked.
    return ChatMarks(
        attached = (state.attached + latest?.attached.orEmpty()).toSet(),
        cited = latest?.cited?.map { it.id }.orEmpty().toSet(),
    )
}

/**
 * Lists the calls the browser state currently shows, under a header with the trigger filter and a
 * summary, plus an optional bar for a focused source; each row is flagged with the chat marks.
 */
@Composable
internal fun AiList(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    marks: ChatMarks,
    modifier: Modifier = Modifier,
) {
    // visibleCalls drives the rows and the source bar's count, while the header count uses
    // state.calls, the whole period.
    val calls = state.visibleCalls
    Column(modifier) {
        DisableSelection {
            ListHeader(AuditStrings.AI, AuditStrings.inDays(state.calls.size, state.days)) {
                // The segment index maps to a trigger by position, so this order must match the
                // option labels below; index 0 is null, meaning no trigger filter.
                val triggers = listOf(null, AiTrigger.USER, AiTrigger.AUTOMATIC)
                // Keyed on browser, the same callback is kept across recompositions and is rebuilt
                // only when the browser changes.
                val filters = remember(browser) {
                    { index: Int -> browser.setTrigger(triggers[index]) }
                }
                // The selected segment is found by the current trigger's position, and each
                // segment's value is filterValue of its trigger, or "all" for the null entry.
                Segments(
                    options = listOf(AuditStrings.EVERY, AuditStrings.YOU_ASKED, AuditStrings.AUTOMATICS),
                    selected = triggers.indexOf(state.trigger),
                    onSelect = filters,
                    modifier = Modifier.fillMaxWidth().testTag("audit-filter"),
                    values = triggers.map { it?.let { trigger -> filterValue(trigger) } ?: "all" },
                    element = ElementId.AUDIT_FILTER,
                )
                Label(
                    text = AuditStrings.aiSummary(state.overview),
                    style = Mac.type.callout,
                    color = Mac.colors.secondaryLabel,
                    maxLines = 1,
                )
            }
            // When the list is focused on a source, name it and offer a way to clear the focus.
            state.source?.let { source ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The connections are deduplicated across the visible calls, so each one is
                    // passed once to the sentence.
                    Label(
                        text = AuditStrings.seen(source, calls.size, calls.map { it.connection }.distinct()),
                        style = Mac.type.callout,
                        modifier = Modifier.weight(1f),
                    )
                    // Focusing on null drops the source filter, which removes this bar on the next
                    // state.
                    PushButton(
                        text = AuditStrings.CLEAR_FILTER,
                        onClick = remember(browser) { { browser.focus(null) } },
                        element = ElementId.AUDIT_CLEAR_FILTER,
                    )
                }
                HorizontalDivider()
            }
            // An empty selection shows the Empty placeholder instead of a list, so the lazy list
            // and its trailing spacer are not built.
            if (calls.isEmpty()) {
                Empty()
            } else {
                // byDay turns the calls into day headers and call items, using each entry's time
                // compared with state.now in the formatter's time zone.
                val rows = byDay(calls, state.now, timeFormat.timeZone) { it.entry.at }
                // LazyColumn rejects duplicate keys. A header's String label can never equal an
                // item's Long id, but two headers with the same label would clash.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 8.dp, top = 4.dp, end = 8.dp)
                        .testTag("audit-list"),
                ) {
                    // Calls key by their id, day headers by their label.
                    items(
                        items = rows,
                        key = { row ->
                            when (row) {
                                is DayRow.Header -> row.label
                                is DayRow.Item -> row.value.entry.id
                            }
                        },
                    ) { row ->
                        when (row) {
                            is DayRow.Header -> DayHeader(row.label)
                            is DayRow.Item -> AiRow(
                                call = row.value,
                                selected = row.value.entry.id == state.selected,
                                browser = browser,
                                timeFormat = timeFormat,
                                marks = marks,
                            )
                        }
                    }
                    // The trailing spacer adds space after the last row so it does not sit against
                    // the bottom edge.
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one call row. Clicking it opens the call's detail, and a blue accent marks calls the
 * chat's latest answer cited.
 */
@Composable
private fun AiRow(
    call: AiCall,
    selected: Boolean,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    marks: ChatMarks,
) {
    val colors = Mac.colors
    // The open callback is remembered per browser and call, so rows reused for another call get a
    // fresh one.
    val open = remember(browser, call) { { browser.openAi(call.entry.id) } }
    val attached = call.entry.id in marks.attached
    val cited = call.entry.id in marks.cited
    // Only a citation changes the accent; attached calls are marked just by a chip below.
    AuditRow(
        selected = selected,
        onClick = open,
        padding = 9.dp,
        accent = if (cited) AuditKit.color(Tone.BLUE) else null,
        element = ElementId.AUDIT_OPEN_ENTRY,
    ) {
        IconDisc(AuditIcon.AI, Tone.PURPLE)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Label(
                    text = AuditStrings.function(call.function),
                    style = Mac.type.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                )
                Label(
                    text = timeFormat.clock(call.entry.at),
                    style = Mac.type.subheadline,
                    color = colors.secondaryLabel,
                    maxLines = 1,
                    modifier = Modifier.alignByBaseline(),
                )
            }
            // The title line appears only when the title has non-blank text, so untitled calls
            // take one line less.
            if (call.title.isNotBlank()) {
                Label(
                    text = call.title,
                    style = Mac.type.callout,
                    color = AuditKit.soft,
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.padding(top = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted label takes the leftover width, so the chips that follow stay at
                // their natural size on the right.
                Label(
                    text = "${call.model} · ${AuditStrings.chars(call.charsSent.toInt())}",
                    style = Mac.type.subheadline,
                    color = colors.secondaryLabel,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Only automatic calls get a chip here; calls the user asked for show none.
                if (call.trigger == AiTrigger.AUTOMATIC) {
                    Chip(AuditStrings.AUTOMATIC, Tone.ORANGE, weight = FontWeight.Medium)
                }
                // redactions maps each kind to a count, and the chip shows their total; for
                // example, counts of 2 and 1 give 3. The chip is skipped when the total is 0.
                val redacted = call.redactions.values.sum()
                if (redacted > 0) Chip(AuditStrings.hiddenCount(redacted), Tone.GRAY, weight = FontWeight.Normal)
            }
            // Chips for whether the chat attached this call or cited it.
            if (attached || cited) {
                // Both chips can show at once when the chat attached a call and its latest answer
                // also cited it.
                Row(modifier = Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (attached) Chip(AuditStrings.CHAT_ATTACHED_CHIP, Tone.PURPLE, weight = FontWeight.Normal)
                    if (cited) Chip(AuditStrings.CHAT_CITED_CHIP, Tone.BLUE, weight = FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Shows the Pick placeholder while no call is selected, and otherwise that call's detail. ask is
 * passed through, and null hides the Ask About button.
 */
@Composable
internal fun AiDetailPane(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    ask: ((Long) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        val view = state.detail
        when {
            view == null -> Pick()
            else -> AiDetail(view, state, browser, timeFormat, ask)
        }
    }
}

/**
 * Detail of one AI call: its facts on top, then tabs for the instructions, the data sent, the
 * response and the network requests.
 */
@Composable
internal fun AiDetail(
    view: PartView,
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    ask: ((Long) -> Unit)? = null,
) {
    val call = view.call
    val colors = Mac.colors
    val tab = state.tab
    // Every part lands in exactly one of these two lists, by whether its role is SYSTEM, and their
    // sizes become the counts on the first two tabs.
    val instructions = call.parts.filter { it.role == PartRole.SYSTEM }
    val data = call.parts.filter { it.role != PartRole.SYSTEM }
    Column(Modifier.fillMaxSize().testTag("audit-detail")) {
        PaneTop {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Chip(AuditStrings.SEND_CHIP, Tone.PURPLE)
                Label(
                    text = AuditKit.moment(call.entry.at, state.now, timeFormat),
                    style = Mac.type.callout,
                    color = colors.secondaryLabel,
                    maxLines = 1,
                )
                Spacer(Modifier.weight(1f))
                // The Ask About button exists only when an ask callback is given, and it passes
                // the call's entry id.
                if (ask != null) {
                    DisableSelection {
                        TintButton(
                            text = AuditStrings.ASK_ABOUT,
                            onClick = remember(ask, call) { { ask(call.entry.id) } },
                            compact = true,
                            element = ElementId.AUDIT_ASK_ABOUT,
                        )
                    }
                }
            }
            // Blank pieces are dropped before joining, so an untitled call shows just its function
            // name, with no dangling separator.
            Heading(
                text = listOf(AuditStrings.function(call.function), call.title).filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = AuditKit.title,
            )
            // Say why the call went out: fired by a setting, or asked for by you.
            if (call.trigger == AiTrigger.AUTOMATIC) {
                Notice(
                    text = AuditStrings.automaticLine(call.setting),
                    tone = Tone.ORANGE,
                    icon = AuditIcon.BOLT,
                )
            } else {
                Notice(
                    text = AuditStrings.ASKED_LINE,
                    tone = Tone.GREEN,
                    icon = AuditIcon.PERSON,
                )
            }
            // Effort and format are joined when present, and a dash is shown when both are null.
            val formatting = listOfNotNull(call.effort, call.format).joinToString(" · ").ifEmpty { "—" }
            // The grid has three columns. Status gains the error text when there is one, and
            // Suspect shows the word none when no injections were counted.
            FactGrid(
                3,
                listOf(
                    AuditStrings.PROVIDER to "${call.provider} · ${call.connection}",
                    AuditStrings.MODEL to call.model,
                    AuditStrings.EFFORT to formatting,
                    AuditStrings.STATUS to AuditStrings.statusIn(call.status, call.durationMs) +
                        (call.error?.let { " · $it" }.orEmpty()),
                    AuditStrings.TOKENS to AuditStrings.tokens(call.inputTokens, call.outputTokens, call.cacheReadTokens),
                    AuditStrings.COST to AuditStrings.cost(call.costMicros),
                    AuditStrings.SENT to AuditStrings.sentIn(call.charsSent, call.parts.size),
                    AuditStrings.HIDDEN_SHORT to AuditStrings.counts(call.redactions),
                    AuditStrings.SUSPECT to (if (call.injections.isEmpty()) AuditStrings.NONE_LOWER else AuditStrings.counts(call.injections)),
                ),
            )
        }

        // Tabs are matched to labels, values and the selection by position, so the labels below
        // must follow the declaration order of AiTab.entries.
        val tabs = AiTab.entries
        DisableSelection {
            Tabs(
                labels = listOf(
                    AuditStrings.INSTRUCTIONS to instructions.size.toString(),
                    AuditStrings.DATA_SENT to data.size.toString(),
                    AuditStrings.RESPONSE to "",
                    AuditStrings.CONNECTIONS to "",
                ),
                selected = tabs.indexOf(tab),
                onSelect = remember(browser, tabs) { { browser.setTab(tabs[it]) } },
                modifier = Modifier.padding(horizontal = 24.dp),
                values = tabs.map { filterValue(it) },
                element = ElementId.AUDIT_AI_TAB,
            )
        }
        HorizontalDivider()

        // The weight makes this column fill the height left under the top block and tabs, and only
        // this part scrolls.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (tab) {
                AiTab.INSTRUCTIONS -> {
                    Caption(AuditStrings.INSTRUCTIONS_CAPTION)
                    // Each instruction part gets its own card, with its body looked up in
                    // view.bodies.
                    instructions.forEach { PartCard(it, view.bodies, call, browser) }
                }

                AiTab.DATA -> {
                    Caption(AuditStrings.DATA_CAPTION)
                    // The hidden-items notice appears only when at least one redaction kind was
                    // recorded.
                    if (call.redactions.isNotEmpty()) {
                        Notice(
                            text = "${AuditStrings.HIDDEN}: ${AuditStrings.counts(call.redactions)}",
                            tone = Tone.ORANGE,
                            icon = AuditIcon.HIDDEN,
                        )
                    }
                    data.forEach { PartCard(it, view.bodies, call, browser) }
                }

                AiTab.RESPONSE -> {
                    Caption(AuditStrings.RESPONSE_CAPTION)
                    AuditCard {
                        // The token count is shown only when the output token count is known;
                        // absent pieces are dropped from the meta line.
                        val trace = call.outputTokens?.let { "${LocalNumbers.grouped(it)} tokens" }
                        CardHeader(
                            title = "",
                            meta = listOfNotNull(trace, AuditStrings.status(call.status), call.format).joinToString(" · "),
                        )
                        // blobbed tells Body whether the response was stored as a blob, even when
                        // view.response is null.
                        Body(view.response, blobbed = call.responseBlob != null)
                    }
                }

                AiTab.NETWORK -> {
                    Caption(AuditStrings.NETWORK_CAPTION)
                    // With no HTTP exchanges, a single none label replaces the list.
                    if (view.http.isEmpty()) Label(AuditStrings.NONE, Mac.type.callout, color = colors.secondaryLabel)
                    view.http.forEach { exchange ->
                        KeyValues(
                            listOfNotNull(
                                AuditStrings.REQUEST to "${exchange.method} ${exchange.scheme}://${exchange.host}${exchange.path}",
                                AuditStrings.STATUS to (exchange.status?.toString() ?: exchange.error ?: "—"),
                                AuditStrings.DURATION to AuditStrings.duration(exchange.durationMs),
                                AuditStrings.SIZE to "${AuditStrings.bytes(exchange.requestBytes)} ↑ · ${AuditStrings.bytes(exchange.responseBytes)} ↓",
                                call.entry.trace?.let { AuditStrings.TRACE to it },
                            ),
                            labelWidth = 150.dp,
                        )
                        // The link hands the exchange's entry id to the browser so it can show
                        // that request in the network view.
                        LinkText(AuditStrings.OPEN_IN_NETWORK, remember(browser, exchange) { { browser.showHttp(exchange.entry.id) } }, element = ElementId.AUDIT_OPEN_IN_NETWORK)
                    }
                }
            }
        }
    }
}

/**
 * Draws the secondary-colored line at the top of each tab's content.
 */
@Composable
internal fun Caption(text: String) {
    Label(text, Mac.type.callout, color = Mac.colors.secondaryLabel)
}

/**
 * Gives each part kind its badge color; any kind not listed here falls back to gray.
 */
private fun tone(kind: PartKind): Tone = when (kind) {
    PartKind.INSTRUCTIONS, PartKind.APP_PROMPT, PartKind.USER_PROMPT -> Tone.PURPLE
    PartKind.MEETING_TYPE -> Tone.BLUE
    PartKind.MEMORY, PartKind.FOLDER_MEMORY -> Tone.TEAL
    PartKind.NOTE, PartKind.TRANSCRIPT, PartKind.SEARCH, PartKind.QUERY -> Tone.GREEN
    else -> Tone.GRAY
}

/**
 * Draws one stored part as a card: a kind badge, a header with its origin, prompt version and
 * size, then the body or an attachment note.
 */
@Composable
private fun PartCard(
    part: StoredPart,
    bodies: Map<String, String>,
    call: AiCall,
    browser: AuditBrowser,
) {
    // Only the app's prompt and instruction parts link back to the stored prompt.
    val stamped = call.promptId.takeIf {
        // stamped is non-null only when the call has a prompt id and this part is an app prompt or
        // instructions; it gates both the version text and the link.
        part.kind == PartKind.APP_PROMPT || part.kind == PartKind.INSTRUCTIONS
    }
    AuditCard {
        // The label is left out when it is just the kind's key, because the badge already names
        // the kind.
        CardHeader(
            title = part.label.takeIf { it != part.kind.key }.orEmpty(),
            meta = listOfNotNull(part.origin, stamped?.let { call.promptVersion }, AuditStrings.chars(part.chars))
                .joinToString(" · "),
            badge = { Chip(AuditStrings.part(part.kind), tone(part.kind)) },
            action = stamped?.let { key ->
                {
                    LinkText(
                        AuditStrings.PROMPT_VIEW,
                        remember(browser, key) { { browser.showPrompt(key) } },
                        element = ElementId.AUDIT_OPEN_PROMPT,
                    )
                }
            },
        )
        // Image and file parts show an attachment note instead of a text body.
        if (part.kind == PartKind.IMAGE || part.kind == PartKind.FILE) {
            Label(
                AuditStrings.ATTACHMENT,
                Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            )
        } else {
            // The body text is looked up in bodies by the part's blob key. A blob missing from the
            // map passes null, and blobbed still reports that the part had one.
            Body(part.blob?.let(bodies::get), blobbed = part.blob != null, maxHeight = 150.dp)
        }
    }
}
