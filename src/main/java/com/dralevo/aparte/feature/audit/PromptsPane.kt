/*
 * Renders the audit browser's Prompts pane as a list column and a detail pane. The list shows the
 * filtered prompts grouped by kind, and the detail shows the one selected prompt. Both read
 * AuditBrowserState and pass user actions (changing the filter, opening a prompt, showing sends)
 * to AuditBrowser. The list highlights the row whose id equals state.prompt, and the detail looks
 * up that same id, so opening a row fills the detail pane. Use counts and last-use times come from
 * state.uses for each prompt.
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
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.PromptInfo
import com.dralevo.aparte.core.audit.PromptKind
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** Middle column for the Prompts pane: the filtered prompts, grouped by kind. */
@Composable
fun PromptsList(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
) {
    // visible holds only the filtered prompts and feeds the rows, while the header counts use the
    // unfiltered state.prompts, so the totals stay the same under any filter.
    val visible = state.visiblePrompts
    // Counts the USER-kind prompts; the header shows the rest as size minus myCount. For example,
    // 12 prompts with 3 of kind USER give 9 and 3.
    val myCount = state.prompts.count { it.kind == PromptKind.USER }
    Column(modifier) {
        DisableSelection {
            ListHeader(
                title = AuditStrings.PROMPTS,
                count = AuditStrings.promptsCount(state.prompts.size - myCount, myCount),
            ) {
                Label(AuditStrings.PROMPTS_CAPTION, Mac.type.callout, Mac.colors.secondaryLabel)
                // Segment index i maps to PromptFilter.entries[i], so the three labels must stay
                // in the same order as the enum entries. The selected index is the current
                // filter's position in that list.
                Segments(
                    options = listOf(AuditStrings.EVERY, AuditStrings.PROMPTS_APP, AuditStrings.PROMPTS_USER),
                    selected = PromptFilter.entries.indexOf(state.promptFilter),
                    onSelect = { browser.setPromptFilter(PromptFilter.entries[it]) },
                    modifier = Modifier.fillMaxWidth().testTag("audit-filter"),
                    element = ElementId.AUDIT_FILTER,
                    values = PromptFilter.entries.map { filterValue(it) },
                )
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp)
                    .testTag("audit-prompts"),
            ) {
                // Groups follow the declaration order of PromptKind, not the order of the prompts.
                // Each kind filters the whole visible list again.
                for (kind in PromptKind.entries) {
                    val group = visible.filter { it.kind == kind }
                    // Kinds with no visible prompts get neither a header nor rows.
                    if (group.isEmpty()) continue
                    // Header keys carry a "kind-" prefix so they can't clash with prompt-id keys
                    // in the same LazyColumn. LazyColumn requires every key to be unique, so
                    // prompt ids must not repeat.
                    item(key = "kind-${kind.name}") {
                        DayHeader(AuditStrings.group(AuditStrings.promptKind(kind), group.size))
                    }
                    for (prompt in group) item(key = prompt.id) {
                        PromptRow(prompt, state, browser, timeFormat)
                    }
                }
                // An unkeyed trailing spacer leaves room below the last row.
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }
}

@Composable
private fun PromptRow(
    prompt: PromptInfo,
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
) {
    val colors = Mac.colors
    val uses = state.uses(prompt)
    // This is the latest entry time among the prompt's uses. It is null when there are none, which
    // selects the NOT_USED label below.
    val lastUse = uses.maxOfOrNull { it.entry.at }
    AuditRow(
        selected = state.prompt == prompt.id,
        onClick = { browser.openPrompt(prompt.id) },
        padding = 7.dp,
        verticalAlignment = Alignment.CenterVertically,
        element = ElementId.AUDIT_OPEN_PROMPT,
    ) {
        // weight(1f) gives the name and id column the spare width, which keeps the usage label at
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Label(prompt.name, Mac.type.body.copy(fontWeight = FontWeight.Medium), maxLines = 1)
            Label(prompt.id, AuditKit.mono, colors.secondaryLabel, maxLines = 1)
        }
        // When the prompt has uses, the label shows the use count and the relative time of the
        // last use on two lines, right-aligned.
        Label(
            if (lastUse == null) AuditStrings.NOT_USED
            else "${AuditStrings.usesShort(uses.size)}\n${AuditKit.momentLower(lastUse, state.now, timeFormat)}",
            Mac.type.subheadline.copy(textAlign = TextAlign.End),
            colors.secondaryLabel,
        )
    }
}

/**
 * Maps each kind to its chip tone, with APP and SKILL sharing purple. The when has no else branch,
 * so any new PromptKind entry needs a branch here before this compiles.
 */
private fun kindTone(kind: PromptKind): Tone = when (kind) {
    PromptKind.USER -> Tone.GREEN
    PromptKind.APP, PromptKind.SKILL -> Tone.PURPLE
    PromptKind.TYPE -> Tone.BLUE
    PromptKind.WARNING -> Tone.GRAY
}

/** Detail pane content when the Prompts pane is active: the selected prompt's text. */
@Composable
fun PromptDetail(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    copy: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Looks up the selected prompt by id on each recomposition. When state.prompt is null or
    // matches no prompt, Pick is shown instead of details.
    val prompt = state.prompts.firstOrNull { it.id == state.prompt }
    Box(modifier) {
        if (prompt == null) {
            Pick()
        } else {
            val colors = Mac.colors
            val uses = state.uses(prompt)
            Column(Modifier.fillMaxSize().testTag("audit-prompt")) {
                PaneTop {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Chip(AuditStrings.promptKind(prompt.kind), kindTone(prompt.kind))
                        // Builds a meta line of the form "id · version v · N chars". weight(1f)
                        // lets it shrink so the buttons beside it keep their room.
                        Label(
                            "${prompt.id} · ${AuditStrings.PROMPT_VERSION.lowercase()} ${prompt.version} · " +
                                AuditStrings.chars(prompt.text.length),
                            AuditKit.mono, colors.secondaryLabel, Modifier.weight(1f), 1,
                        )
                        // Keeps the button labels out of any surrounding text selection.
                        DisableSelection {
                            PushButton(
                                AuditStrings.COPY_TEXT,
                                onClick = { copy(prompt.text) },
                                element = ElementId.AUDIT_COPY,
                            )
                            // Hands the prompt id to browser.showSends.
                            PushButton(
                                AuditStrings.VIEW_SENDS_WITH,
                                onClick = { browser.showSends(prompt.id) },
                                element = ElementId.AUDIT_VIEW_SENDS,
                            )
                        }
                    }
                    Heading(prompt.name, AuditKit.title)
                    // Computed the same way as in the list row, but here a prompt with no uses
                    // shows NEVER.
                    val lastUse = uses.maxOfOrNull { it.entry.at }
                    // A missing setting appears as a dash. The use count is labelled with the
                    // period derived from state.days.
                    FactGrid(
                        2,
                        listOf(
                            AuditStrings.PROMPT_WHEN to prompt.whenUsed,
                            AuditStrings.PROMPT_DATA to prompt.data,
                            AuditStrings.PROMPT_VERSION to prompt.version,
                            AuditStrings.PROMPT_SETTING to (prompt.setting ?: "—"),
                            AuditStrings.inPeriod(state.days) to AuditStrings.uses(uses.size),
                            AuditStrings.PROMPT_LAST to (lastUse?.let { AuditKit.momentLower(it, state.now, timeFormat) } ?: AuditStrings.NEVER),
                        ),
                    )
                }
                HorizontalDivider()
                // weight(1f) gives the text area the height left under the header, and
                // verticalScroll lets long prompt text scroll while the header stays fixed.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Heading(AuditStrings.PROMPT_TEXT, AuditKit.cardTitle)
                    // selectable = true lets the user select the prompt text, unlike the list
                    // above, which sits inside DisableSelection.
                    AuditCard { Body(prompt.text, selectable = true) }
                    Label(AuditStrings.PROMPT_FOOTER, Mac.type.callout, AuditKit.dim)
                }
            }
        }
    }
}
