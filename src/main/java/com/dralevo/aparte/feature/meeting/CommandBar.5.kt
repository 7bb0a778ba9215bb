package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.focusRing
import kotlin.math.max

/**
 * Submits the ask field's question. A blank question does nothing; a rejected one marks the
 * field as unknown when it looks like a slash command.
 */
private fun askFieldSubmit(
    assistantActions: AssistantActions,
    finish: () -> Unit,
    question: MutableState<String>,
    unknown: MutableState<Boolean>,
) {
    if (question.value.isNotBlank()) {
        // Only an accepted question finishes the field; a rejected one stays in place.
        if (assistantActions.submit(question.value)) {
            finish()
        } else {
            // Trimming lets leading spaces before "/" still count; any other rejected question
            // resets the flag to false.
            unknown.value = question.value.trim().startsWith("/")
        }
    }
}

/** One 24dp row per item, or per row of the largest submenu, plus one extra row. */
private fun menuSpaceNeededFor(
    items: List<MenuItem>,
): Int = max(items.size, items.maxOfOrNull { it.submenu.size } ?: 0) * 24 + 24

/** Opens the options menu and reports the space it needs below the bar. */
private fun optionsButtonClick(
    click: (() -> Unit)?,
    onMenuSpace: (Int) -> Unit,
    items: List<MenuItem>,
    open: MutableState<Boolean>,
) {
    // A null click is skipped, and the menu still opens.
    click?.invoke()
    open.value = true
    // Example: 3 items whose largest submenu has 5 entries reserve max(3, 5) * 24 + 24 = 144.
    onMenuSpace(menuSpaceNeededFor(items))
}

/** Closes the options menu and releases the space it reserved. */
private fun optionsMenuDismiss(
    onMenuSpace: (Int) -> Unit,
    open: MutableState<Boolean>,
) {
    open.value = false
    // Zero tells the caller nothing is reserved anymore.
    onMenuSpace(0)
}

@Composable
private fun OptionsButtonContent(
    shape: RoundedCornerShape,
    click: (() -> Unit)?,
    onMenuSpace: (Int) -> Unit,
    items: List<MenuItem>,
    open: MutableState<Boolean>,
    c: MacPalette,
) {
    // Modifier order matters: focusRing comes before clip so the ring is not cut to the shape,
    // clip precedes clickable so the press indication stays inside it, and padding comes last so
    // the padded area is clickable too.
    Row(
        modifier = Modifier
            .testTag("command-bar-options")
            .height(30.dp)
            .focusRing(shape)
            .clip(shape)
            .clickable(role = Role.Button) { optionsButtonClick(click, onMenuSpace, items, open) }
            .semantics { contentDescription = CommandBarStrings.OPTIONS }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(CommandBarStrings.OPTIONS, Mac.type.body, c.label, maxLines = 1)
        GlyphIcon(Glyph.CHEVRON_DOWN, c.secondaryLabel, size = 10.dp)
    }
}
