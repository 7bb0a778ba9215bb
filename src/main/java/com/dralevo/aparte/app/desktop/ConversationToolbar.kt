package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.MenuButton
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.ToolbarGroup

/** The toolbar above an open meeting: side-panel toggles, the floating-bar
 *  toggle, an ellipsis menu (copy/export/rename/delete) and a close button.
 *
 *  Actions come from [ConversationToolbarActions]; an optional callback left
 *  null hides its button or menu entry. Pure props; no view model.
 *
 *  The toolbar is a row of stateless design-system atoms, vertically centred.
 *  Every button is a [ToolbarButton] whose tooltip carries its keyboard
 *  shortcut. */
@Composable
internal fun ConversationToolbar(
    panel: SidePanel?,
    meeting: LibraryRow?,
    bar: Boolean?,
    actions: ConversationToolbarActions,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The panel, bar and more clusters share one toolbar group.
        ToolbarGroup {
            // PanelButtons is called only here with hasMeeting fixed to true, so the new-note
            // button's enabled state depends on whether actions.newNote is set.
            if (meeting != null) {
                // Panel toggles and new-note only when a meeting is selected.
                PanelButtons(
                    panel = panel,
                    hasMeeting = true,
                    togglePanel = actions.togglePanel,
                    newNote = actions.newNote,
                )
            }
            // A null bar hides the floating-bar toggle entirely. True or false picks the Hide/Show
            // label and tooltip, and sets the active state.
            if (bar != null) {
                ToolbarButton(
                    glyph = Glyph.FLOATING_BAR,
                    label = if (bar) MenuStrings.HIDE_BAR else MenuStrings.SHOW_BAR,
                    onClick = actions.toggleBar,
                    modifier = Modifier.testTag("floating-bar-button"),
                    selected = bar,
                    tooltip = ConversationToolbarStrings.shortcut(
                        if (bar) MenuStrings.HIDE_BAR else MenuStrings.SHOW_BAR,
                        "\u2325\u2318B",
                    ),
                    iconSize = ToolbarButtonDefaults.LargeIcon,
                    element = ElementId.TOGGLE_BAR,
                )
            }
            // The ellipsis menu is rendered whether or not a meeting is selected.
            More(meeting, actions)
        }
        // The close button sits at the far right of the row, outside the group.
        actions.close?.let { closeWindow ->
            ToolbarButton(
                glyph = Glyph.CLOSE,
                label = ConversationToolbarStrings.CLOSE,
                onClick = closeWindow,
                modifier = Modifier.testTag("toolbar-close"),
                tooltip = ConversationToolbarStrings.CLOSE,
                iconSize = ToolbarButtonDefaults.LargeIcon,
                element = ElementId.CLOSE_MEETING,
            )
        }
    }
}

/** The note / info side-panel toggles and the independent new-note action.
 *  New note is enabled only with [hasMeeting] and a [newNote] callback. */
@Composable
internal fun PanelButtons(
    panel: SidePanel?,
    hasMeeting: Boolean,
    togglePanel: (SidePanel) -> Unit,
    newNote: (() -> Unit)?,
) {
    // A null panel leaves both toggles unselected. Otherwise at most one is selected, because
    // panel holds a single value.
    val notesActive = panel == SidePanel.NOTES
    val infoActive = panel == SidePanel.INFO
    // Clicking a toggle passes its panel to togglePanel. The tooltip names the action the click
    // performs, Hide when that panel is open and Show otherwise.
    ToolbarButton(
        glyph = Glyph.NOTE,
        label = ConversationToolbarStrings.NOTES,
        onClick = { togglePanel(SidePanel.NOTES) },
        modifier = Modifier.testTag("toolbar-notes"),
        selected = notesActive,
        tooltip = ConversationToolbarStrings.shortcut(
            if (notesActive) MenuStrings.HIDE_NOTES else MenuStrings.SHOW_NOTES,
            "\u2325\u2318N",
        ),
        iconSize = ToolbarButtonDefaults.LargeIcon,
        element = ElementId.TOGGLE_NOTES,
    )
    // Independent new-note action: disabled while there is no meeting or no
    // new-note callback.
    ToolbarButton(
        glyph = Glyph.NOTE_ADD,
        label = ConversationToolbarStrings.NEW_NOTE,
        onClick = { newNote?.invoke() },
        modifier = Modifier.testTag("toolbar-new-note"),
        enabled = hasMeeting && newNote != null,
        tooltip = ConversationToolbarStrings.shortcut(ConversationToolbarStrings.NEW_NOTE, "\u21e7\u2318N"),
        iconSize = ToolbarButtonDefaults.LargeIcon,
        element = ElementId.NEW_NOTE,
    )
    ToolbarButton(
        glyph = Glyph.INFO,
        label = ConversationToolbarStrings.INFO,
        onClick = { togglePanel(SidePanel.INFO) },
        modifier = Modifier.testTag("toolbar-info"),
        selected = infoActive,
        tooltip = ConversationToolbarStrings.shortcut(
            if (infoActive) MenuStrings.HIDE_INFO else MenuStrings.SHOW_INFO,
            "\u2325\u2318I",
        ),
        iconSize = ToolbarButtonDefaults.LargeIcon,
        element = ElementId.TOGGLE_INFO,
    )
}

/** Copy / Export for a selected meeting, Rename / Delete only while it is not
 *  locked. Each entry appears only when its callback is set. */
@Composable
private fun More(meeting: LibraryRow?, actions: ConversationToolbarActions) {
    // A locked meeting keeps Copy and Export but loses Rename and Delete; with no meeting, nothing
    // is editable.
    val editable = meeting != null && !meeting.locked
    // Entry order is fixed: Copy, Export, Rename, Delete. Each is added only when its callback is
    // non-null.
    val items = buildList {
        if (meeting != null) {
            actions.copy?.let {
                add(MenuItem(ConversationToolbarStrings.COPY, element = ElementId.COPY_TRANSCRIPT, onClick = it))
            }
            actions.export?.let {
                add(MenuItem(ConversationToolbarStrings.EXPORT, element = ElementId.EXPORT_TRANSCRIPT, onClick = it))
            }
        }
        if (editable) {
            actions.rename?.let {
                // Rename draws a divider only when Copy or Export is already in the list, so it
                // never opens the menu with a leading divider.
                add(MenuItem(ConversationToolbarStrings.RENAME, separated = isNotEmpty(), element = ElementId.RENAME, onClick = it))
            }
            actions.delete?.let {
                add(MenuItem(ConversationToolbarStrings.DELETE, destructive = true, separated = true, element = ElementId.DELETE_MEETING, onClick = it))
            }
        }
    }
    MenuButton(
        glyph = Glyph.ELLIPSIS,
        description = ConversationToolbarStrings.MORE,
        items = items,
        modifier = Modifier.testTag("toolbar-more"),
        element = ElementId.MORE,
    )
}
