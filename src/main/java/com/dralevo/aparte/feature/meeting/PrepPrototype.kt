/*
 * Renders a vertically scrolling prep panel from two nullable strings and optional callbacks,
 * stacking two titled sections, dividers and a notes header. PanelBlock gives each section its
 * test tag, heading and spacing, and the caller's lambda fills in the body. Each section keeps its
 * own expand flag, keyed on its text, so new text arrives collapsed. Context truncation comes from
 * measured layout, while prep truncation counts source lines.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView

/**
 * The prep panel: a context section, a prep section and the active-notes header.
 * Every value is passed in (null = not present); this composable owns only the
 * per-section show more / edit chrome. The context text is capped at
 * [CONTEXT_LINES] lines until expanded; the prep markdown renders through
 * [PlainMarkdownView], capped at [PREP_LINES] lines until expanded, with links
 * handed to [onLink]. The active-notes header count is a static `0` and the
 * empty-state is the fixed empty-message copy.
 */
@Composable
fun PrepPanelPrototype(
    context: String?,
    prep: String?,
    modifier: Modifier = Modifier,
    onEditContext: (() -> Unit)? = null,
    onEditPrep: (() -> Unit)? = null,
    onLink: ((String) -> Unit)? = null,
) {
    val colors = Mac.colors
    // The whole column scrolls as one, so expanding a section grows the panel instead of adding a
    // nested scroller.
    val scroll = rememberScrollState()
    Column(modifier.testTag("prep-panel").fillMaxSize().verticalScroll(scroll)) {
        PanelBlock(NotesStrings.CONTEXT, "prep-panel-context") {
            if (context != null) {
                // Keying on the text resets both flags when a different context arrives, so it
                // starts collapsed and its overflow is measured again.
                var expanded by remember(context) { mutableStateOf(false) }
                // Only the layout callback sets this, so the first frame has no toggle; it appears
                // on the recomposition after layout reports clipping.
                var overflows by remember(context) { mutableStateOf(false) }
                BasicText(
                    context,
                    style = Mac.type.callout.copy(color = colors.label),
                    // Overflow is only measured while collapsed, so "less" stays once expanded.
                    onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (expanded) Int.MAX_VALUE else CONTEXT_LINES,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A context that fits in six wrapped lines never gets a toggle; only the edit
                    // button can show.
                    if (overflows || expanded) {
                        PushButton(if (expanded) NotesStrings.LESS else NotesStrings.MORE, { expanded = !expanded })
                    }
                    if (onEditContext != null) {
                        PushButton(NotesStrings.EDIT, onEditContext)
                    }
                }
            } else {
                // With no context, editing is reachable only through the add button, and only when
                // a callback is supplied.
                Label(
                    NotesStrings.CONTEXT_NONE,
                    Mac.type.callout,
                    colors.secondaryLabel,
                )
                if (onEditContext != null) {
                    PushButton(NotesStrings.CONTEXT_ADD, onEditContext)
                }
            }
        }
        HorizontalDivider()
        PanelBlock(PrepPrototypeStrings.PREP, "prep-panel-prep") {
            if (prep != null) {
                // Keyed on prep so replacing the text collapses it again.
                var showAll by remember(prep) { mutableStateOf(false) }
                // Counts newline-separated source lines, not wrapped lines: an 8-line prep shows
                // its first 6 lines joined with "\n", a 6-line prep shows in full with no toggle,
                // and one long paragraph is never cut.
                val lines = prep.lines()
                val truncatable = lines.size > PREP_LINES
                val shown = if (showAll || !truncatable) prep else lines.take(PREP_LINES).joinToString("\n")
                PlainMarkdownView(shown, onLink, null)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (truncatable) {
                        PushButton(if (showAll) NotesStrings.LESS else NotesStrings.MORE, { showAll = !showAll })
                    }
                    if (onEditPrep != null) {
                        PushButton(NotesStrings.EDIT, onEditPrep)
                    }
                }
            } else {
                // The edit callback is offered only when prep exists; a null prep shows just this
                // placeholder.
                Label(PrepPrototypeStrings.NO_PREP, Mac.type.callout, colors.secondaryLabel)
            }
            // Sits outside the if, so the hint shows whether or not prep is present.
            Label(PrepPrototypeStrings.PREP_HINT, Mac.type.caption, colors.tertiaryLabel)
        }
        HorizontalDivider()
        // Marked as a heading like the section titles; the 14dp start inset lines it up with
        // PanelBlock content.
        Label(
            NotesStrings.count(0),
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            colors.secondaryLabel,
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 2.dp).semantics { heading() },
            maxLines = 1,
        )
        // Shown unconditionally, whatever context and prep hold.
        Label(
            NotesStrings.EMPTY_MESSAGE,
            Mac.type.callout,
            colors.tertiaryLabel,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        )
    }
}

/** A titled section: a one-line heading label above its content. */
@Composable
private fun PanelBlock(title: String, tag: String, content: @Composable ColumnScope.() -> Unit) {
    // The test tag on each block lets tests find a section without relying on its text; children
    // are spaced 6dp apart.
    Column(
        Modifier
            .testTag(tag)
            .accessibilityGroup(title)
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(
            title,
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            Mac.colors.secondaryLabel,
            modifier = Modifier.semantics { heading() },
            maxLines = 1,
        )
        // Runs in this ColumnScope, so the caller's items stack under the heading with the same
        // spacing.
        content()
    }
}

/**
 * Applied as maxLines on the laid-out text, so this counts wrapped visual lines, whereas
 * PREP_LINES below counts source lines.
 */
private const val CONTEXT_LINES = 6
private const val PREP_LINES = 6
