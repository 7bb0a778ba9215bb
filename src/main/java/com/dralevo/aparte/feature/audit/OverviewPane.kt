/*
 * Draws the audit screen's overview from the precomputed overview in AuditBrowserState: a header
 * with a period picker, five clickable headline tiles, three rows of paired cards, and two short
 * lists. Taps never change the state here; they go through AuditBrowser by setting days or calling
 * select, focus or cite. Pair hands every card in a row the same weighted, full-height modifier
 * through RowScopeCards, which keeps the two cards equal in width and height. Panel puts a heading
 * above any content inside that cell, and Chart builds its bar list on top of Panel.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.common.LocalNumbers
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Number of rows that folded keeps before it merges the rest.
 */
private const val SHOWN = 8

/** Keeps the first [SHOWN] rows and folds the rest into one row that sums their counts. */
private fun List<Ranked>.folded(): List<Ranked> {
    // A list of exactly SHOWN + 1 rows is returned unchanged, because merging one row into an
    // "others" row saves no space. For example, 9 rows stay 9, while 10 rows become the first 8
    // plus one row that sums the last 2.
    if (size <= SHOWN + 1) return this
    // The label is built from how many rows are folded away (size - SHOWN), not from their total
    // count.
    val other = AuditStrings.others(size - SHOWN)
    // The rows keep the order they came in, so the kept rows are the first ones as given. The
    // result never holds more than SHOWN + 1 rows.
    return take(SHOWN) + Ranked(other, drop(SHOWN).sumOf { it.count })
}

/**
 * Caps both lists in the last row of cards at this many items.
 */
private const val MOST = 5

/**
 * The audit screen's default pane: five headline numbers, charts of what was sent
 * and hidden, the most-sent labels and the suspicious entries.
 */
@Composable
fun OverviewPane(
    state: AuditBrowserState,
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    // Tiles and charts all come from this one overview object, but the suspicious list below reads
    // state.entries instead.
    val o = state.overview

    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 18.dp, bottom = 28.dp)
            .testTag("audit-overview"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header: title, period caption and the period picker.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Heading(AuditStrings.OVERVIEW, style = AuditKit.title)
                // Any days value other than 7 gets the 30-day caption, which matches the picker's
                // mapping below.
                Label(
                    "${if (state.days == 7) AuditStrings.LAST_7 else AuditStrings.LAST_30}. ${AuditStrings.OVERVIEW_CAPTION}",
                    style = Mac.type.callout, color = c.secondaryLabel,
                )
            }
            // Stops the segment labels from joining any enclosing text selection.
            DisableSelection {
                // Index and days map both ways: index 0 is 30 and index 1 is 7. The order of the
                // labels must stay in step with both conditionals here.
                Segments(
                    options = listOf(AuditStrings.DAYS_30, AuditStrings.DAYS_7),
                    selected = if (state.days == 7) 1 else 0, onSelect = { browser.setDays(if (it == 1) 7 else 30) },
                    modifier = Modifier.width(200.dp).testTag("audit-filter"),
                    element = ElementId.AUDIT_PERIOD, values = PERIOD_VALUES,
                )
            }
        }

        // Five headline numbers, one row, L→R sends / tokens / cost / hidden / connections.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        ) {
            // The first four tiles open the AI section; only the connections tile opens the
            // network section.
            Tile(AuditStrings.SENDS, LocalNumbers.grouped(o.sends.toLong()), AuditStrings.sendsSub(o)) {
                browser.select(AuditSection.AI)
            }
            Tile(AuditStrings.TOKENS, AuditStrings.compact(o.tokens), AuditStrings.tokensSub(o)) {
                browser.select(AuditSection.AI)
            }
            // The raw costMicros value is passed in, and costShort alone turns it into display
            // text.
            Tile(AuditStrings.TOTAL_COST, AuditStrings.costShort(o.costMicros), AuditStrings.COST_SUB) {
                browser.select(AuditSection.AI)
            }
            Tile(AuditStrings.HIDDEN, LocalNumbers.grouped(o.hidden.toLong()), AuditStrings.hiddenSub(o)) {
                browser.select(AuditSection.AI)
            }
            Tile(AuditStrings.CONNECTIONS_TOTAL, LocalNumbers.grouped(o.connections), AuditStrings.connectionsSub(o)) {
                browser.select(AuditSection.NETWORK)
            }
        }

        // Sends by function and by setting, then hidden items by kind and sends by model.
        Pair {
            // Only the function chart is folded; the other three charts show every row they get.
            Chart(AuditStrings.SENDS_BY_FUNCTION, AuditStrings.FUNCTION_SUB, o.byFunction.folded())
            Chart(AuditStrings.AUTOMATIC_BY_SETTING, AuditStrings.SETTING_SUB, o.bySetting)
        }
        Pair {
            Chart(AuditStrings.HIDDEN_BY_KIND, AuditStrings.HIDDEN_SUB, o.hiddenByKind)
            Chart(AuditStrings.SENDS_BY_MODEL, AuditStrings.MODEL_SUB, o.byModel)
        }

        // The most-sent labels and the suspicious entries.
        Pair {
            Panel(AuditStrings.MOST_SENT, AuditStrings.MOST_SUB) {
                // Shows the empty label, and the forEach below then draws nothing.
                if (o.mostSent.isEmpty()) Label(AuditStrings.NONE, style = Mac.type.callout, color = c.secondaryLabel)
                // Each row is drawn after a divider, so the first item is also set apart from the
                // card heading.
                o.mostSent.take(MOST).forEach { item ->
                    HorizontalDivider()
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AuditGlyph(AuditIcon.NOTE, c.secondaryLabel, size = 14.dp)
                        Label(item.label, style = Mac.type.callout, modifier = Modifier.weight(1f), maxLines = 1)
                        Label(AuditStrings.uses(item.count), style = Mac.type.callout, color = c.secondaryLabel, maxLines = 1)
                        // Drills into the sends for this label.
                        LinkText(
                            AuditStrings.VIEW_SENDS, { browser.focus(item.label) },
                            element = ElementId.AUDIT_VIEW_SENDS,
                        )
                    }
                }
            }
            Panel(AuditStrings.INJECTIONS, AuditStrings.INJECTIONS_SUB) {
                // Keeps the first MOST suspicious entries in the order state.entries holds them,
                // with no sorting here.
                val findings = state.entries.filter { it.category == AuditCategory.SUSPICIOUS }.take(MOST)
                if (findings.isEmpty()) Label(AuditStrings.NONE, style = Mac.type.callout, color = c.secondaryLabel)
                findings.forEach { entry ->
                    HorizontalDivider()
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
                    ) {
                        AuditGlyph(AuditIcon.SUSPICIOUS, AuditKit.color(Tone.ORANGE), Modifier.padding(top = 2.dp), size = 14.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // A blank summary falls back to the entry title. The caption line
                            // below also ends with that title, so such an entry shows it twice.
                            Label(entry.summary.ifBlank { entryTitle(entry) }, style = Mac.type.callout)
                            Label("${AuditKit.moment(entry.at, state.now, timeFormat)} · ${entryTitle(entry)}", style = Mac.type.callout, color = c.secondaryLabel)
                        }
                        LinkText(AuditStrings.VIEW, { browser.cite(entry.id) }, element = ElementId.AUDIT_OPEN_ENTRY)
                    }
                }
            }
        }
    }
}

/** One headline number. Cells align to the row's shared height via fillMaxHeight. */
@Composable
private fun RowScope.Tile(
    title: String, value: String, subhead: String, onClick: () -> Unit,
) {
    val c = Mac.colors
    // weight(1f) splits the row evenly among the five tiles. tracked reports every tile's click
    // under the same AUDIT_OVERVIEW_CARD id, so the id alone does not say which tile was tapped.
    AuditCard(
        Modifier.weight(1f).fillMaxHeight()
            .clickable(onClick = tracked(ElementId.AUDIT_OVERVIEW_CARD, onClick), role = Role.Button),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label(title, style = Mac.type.callout, color = c.secondaryLabel, maxLines = 1)
            // With maxLines = 1, a long value is cut off instead of making the tile taller.
            Label(
                value,
                style = Mac.type.title1.copy(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            Label(subhead, style = Mac.type.subheadline, color = c.secondaryLabel)
        }
    }
}

/** Lays out its cells side by side at a matched height. */
@Composable
private fun Pair(content: @Composable RowScopeCards.() -> Unit) {
    // IntrinsicSize.Min sets the row height to its tallest child, so cells that use fillMaxHeight
    // all stretch to match it.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        // Every cell that content creates reuses this one weighted modifier. Two cards split the
        // width in half, and a third card would make each one a third.
        RowScopeCards(Modifier.weight(1f).fillMaxHeight()).content()
    }
}

/**
 * A card with a heading and subheading, filling the cell modifier from Pair; content is laid out
 * below them with 8.dp spacing.
 */
@Composable
private fun RowScopeCards.Panel(title: String, subhead: String, content: @Composable ColumnScope.() -> Unit) {
    AuditCard(cell) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Heading(title, style = AuditKit.cardTitle)
                Label(subhead, style = Mac.type.subheadline, color = Mac.colors.secondaryLabel)
            }
            content()
        }
    }
}

/**
 * A ranked bar chart; each bar's width is relative to the largest count, and all
 * bars share the link hue.
 */
@Composable
private fun RowScopeCards.Chart(title: String, subhead: String, rows: List<Ranked>) {
    val c = Mac.colors
    Panel(title, subhead) {
        // An empty list shows the empty label, and the column below then holds no rows.
        if (rows.isEmpty()) Label(AuditStrings.NONE, style = Mac.type.callout, color = c.secondaryLabel)
        // max is at least 1, so the fraction below never divides by zero, and all-zero counts draw
        // empty bars. For counts 40 and 10, max is 40, giving widths of 1.0 and 0.25 of the track.
        val max = rows.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
        Column(verticalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.padding(top = 2.dp)) {
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label (170.dp) and the count (44.dp) have fixed widths, so every row's
                    // track starts and ends at the same x.
                    Label(row.label, style = Mac.type.callout, modifier = Modifier.width(170.dp), maxLines = 1)
                    val shape = RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)
                    // A faint track fills the space left over. The inner bar is clipped with the
                    // same shape, so its rounded end matches the track's.
                    Box(Modifier.weight(1f).height(8.dp).clip(shape).background(c.label.copy(alpha = 0.06f))) {
                        Box(
                            Modifier.fillMaxWidth(fraction = row.count.toFloat() / max).fillMaxHeight()
                                .clip(shape).background(AuditKit.link),
                        )
                    }
                    Label(
                        LocalNumbers.grouped(row.count.toLong()),
                        style = Mac.type.callout.copy(textAlign = TextAlign.End),
                        modifier = Modifier.width(44.dp),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
