/*
 * Draws the custom types and skills settings from one presenter's state flow. There are three
 * views: a section of two lists, a restore/delete confirmation sheet, and a full editor. Each
 * composable collects presenter.state on its own and draws only what that state holds. The lists
 * come from types and skills, the sheet appears while restoring is non-null, and the editor
 * appears while editing is non-null. Buttons call presenter methods such as startEdit,
 * startRestore, save, cancel and restore, and the new state they publish flows back here and
 * recomposes these views.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ai.skills.CustomEntry
import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.FormSection

/**
 * Settings section listing the custom types and skills, each list with reveal and
 * new actions; the rows open the editor or the restore/delete sheet.
 */
@Composable
public fun CustomizationsSection(presenter: CustomizationsPresenter) {
    // collectAsState recomposes the section each time the presenter publishes a new state, and
    // both lists below read that same snapshot.
    val state by presenter.state.collectAsState()
    SectionPage("settings-customizations") {
        FormSection(
            header = CustomizationsStrings.TYPES,
            footer = CustomizationsStrings.TYPES_INTRO,
            actions = {
                PushButton(
                    text = CustomizationsStrings.REVEAL,
                    onClick = { presenter.reveal(CustomKind.TYPE) },
                    element = ElementId.REVEAL_TYPES_FOLDER,
                )
                PushButton(
                    text = CustomizationsStrings.NEW_TYPE,
                    onClick = { presenter.startNew(CustomKind.TYPE) },
                    element = ElementId.NEW_TYPE,
                )
            },
        ) {
            // Each type becomes one row through entryRow, and every type row gets the same test
            // tag. Skill rows below share a different tag.
            state.types.forEach { entry -> entryRow(entry, presenter, "settings-type-row") }
        }
        FormSection(
            header = CustomizationsStrings.SKILLS,
            footer = CustomizationsStrings.SKILLS_INTRO,
            actions = {
                PushButton(
                    text = CustomizationsStrings.REVEAL,
                    onClick = { presenter.reveal(CustomKind.SKILL) },
                    element = ElementId.REVEAL_SKILLS_FOLDER,
                )
                PushButton(
                    text = CustomizationsStrings.NEW_SKILL,
                    onClick = { presenter.startNew(CustomKind.SKILL) },
                    element = ElementId.NEW_SKILL,
                )
            },
        ) {
            state.skills.forEach { entry -> entryRow(entry, presenter, "settings-skill-row") }
        }
    }
}

/** The restore/delete confirmation sheet, shown while an entry is being restored. */
@Composable
public fun CustomizationsSheets(presenter: CustomizationsPresenter) {
    val state by presenter.state.collectAsState()
    // Copying the value into a local lets Kotlin smart-cast it to non-null. When it is null
    // nothing is drawn, so the sheet disappears as soon as the presenter clears restoring.
    val restoring = state.restoring
    if (restoring != null) {
        Scrim { TrackedSheet(ElementId.RESTORE_CUSTOMIZATION) { RestoreSheet(restoring, presenter) } }
    }
}

/**
 * The editor for the entry being edited; shows nothing when no entry is open.
 * [onProviders] is called when the assistant asks for providers and the editor closed.
 */
@Composable
public fun CustomizationEditor(
    presenter: CustomizationsPresenter,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by presenter.state.collectAsState()
    // When no entry is being edited, the composable returns here, so nothing below runs, not even
    // the focus effect.
    val editor = state.editing ?: return
    // Gaining focus on this window picks up changes made in the outside editor.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focused, the effect restarts on every focus change but calls pickUp only when focus
    // is gained. It also calls pickUp on first composition if the window is already focused.
    LaunchedEffect(focused) {
        if (focused) presenter.pickUp()
    }
    // Any kind other than TYPE is tracked as the skill editor screen.
    val screen = if (editor.kind == CustomKind.TYPE) ScreenId.SETTINGS_TYPE_EDITOR else ScreenId.SETTINGS_SKILL_EDITOR
    TrackedScreen(screen, editor.originalId) {
        EditorPage(
            title = CustomizationsStrings.editTitle(editor.kind, editor.name),
            discarding = state.discarding,
            onCancel = presenter::cancel,
            onKeep = presenter::keepEditing,
            onDiscard = presenter::discard,
            modifier = modifier.testTag("settings-custom-editor"),
        ) {
            Label(CustomizationsStrings.EDITOR_BODY, Mac.type.callout, Mac.colors.secondaryLabel)
            // The providers callback first calls cancel, then reads presenter.state.value rather
            // than the collected state, so it sees the result at once. onProviders is forwarded
            // only when that cancel actually closed the editor. Text length is capped at the
            // presenter's MAX_FILE.
            AssistedEditor(
                text = editor.text,
                onChange = presenter::change,
                onSave = presenter::save,
                onCancel = presenter::cancel,
                maxLength = CustomizationsPresenter.MAX_FILE,
                assist = presenter.assist,
                onProviders = {
                    presenter.cancel()
                    if (presenter.state.value.editing == null) onProviders()
                },
                description = CustomizationsStrings.EDITOR_FIELD,
                fieldTag = "settings-custom-editor-field",
                modifier = Modifier.weight(1f),
            )
            // The open-outside button appears only when the state allows it, while the outside
            // status below is always composed.
            if (state.canOpenOutside) {
                OpenOutsideButton(onClick = presenter::openOutside)
            }
            OutsideStatus(state.outside)
            // With problems present, the editor shows one general INVALID line followed by each
            // problem in caption style. An empty list shows no error text at all.
            if (editor.problems.isNotEmpty()) {
                StatusText(StatusKind.ERROR, CustomizationsStrings.INVALID)
                editor.problems.forEach { problem ->
                    StatusText(StatusKind.ERROR, problem, style = Mac.type.caption)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only built-in entries have a default to return to, so only they get this button.
                if (editor.builtIn) {
                    PushButton(
                        text = CustomizationsStrings.USE_DEFAULT,
                        onClick = presenter::useDefault,
                        element = ElementId.USE_DEFAULT,
                    )
                }
                // Weighting this inner row takes all remaining width and, with End arrangement,
                // keeps Cancel and Save at the right edge whether or not Use default is present.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    PushButton(
                        text = CustomizationsStrings.CANCEL,
                        onClick = presenter::cancel,
                        element = ElementId.CANCEL,
                    )
                    PushButton(
                        text = CustomizationsStrings.SAVE,
                        onClick = presenter::save,
                        prominent = true,
                        element = ElementId.SAVE_CUSTOMIZATION,
                    )
                }
            }
        }
    }
}

/**
 * Written as a FormScope extension so it can call row. Each row shows the entry's name and its
 * detail text, and carries the tag passed in.
 */
private fun FormScope.entryRow(entry: CustomEntry, presenter: CustomizationsPresenter, tag: String) {
    row(entry.name, CustomizationsStrings.detail(entry), Modifier.testTag(tag)) {
        // Entries that are not edited show only the Edit button.
        if (entry.edited) {
            // Edited entries offer Restore when built in, Delete otherwise.
            PushButton(
                text = if (entry.builtIn) CustomizationsStrings.RESTORE
                else CustomizationsStrings.DELETE,
                onClick = { presenter.startRestore(entry) },
                destructive = !entry.builtIn,
                element = ElementId.RESTORE_CUSTOMIZATION,
            )
        }
        // Edit is offered for every entry, edited or not, and opens the editor through startEdit.
        PushButton(
            text = CustomizationsStrings.EDIT,
            onClick = { presenter.startEdit(entry) },
            element = ElementId.EDIT_CUSTOMIZATION,
        )
    }
}

@Composable
private fun RestoreSheet(entry: CustomEntry, presenter: CustomizationsPresenter) {
    // The same title is used for the sheet and for its visible heading.
    val title = CustomizationsStrings.restoreTitle(entry)
    // Dismissing the sheet calls cancel, just like the Cancel button below.
    Sheet(
        title = title,
        onDismiss = presenter::cancel,
        modifier = Modifier.testTag("settings-custom-restore"),
    ) {
        Heading(title, Mac.type.headline)
        // The body text follows the same builtIn choice as the row button that opened the sheet:
        // restore wording for built-in entries, delete wording otherwise.
        Label(
            if (entry.builtIn) CustomizationsStrings.RESTORE_BODY
            else CustomizationsStrings.DELETE_BODY,
            Mac.type.body,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PushButton(
                text = CustomizationsStrings.CANCEL,
                onClick = presenter::cancel,
                element = ElementId.CANCEL,
            )
            // Restore and delete both confirm through restore; only the label changes with
            // builtIn, and the button is destructive in either case.
            PushButton(
                text = if (entry.builtIn) CustomizationsStrings.RESTORE_CONFIRM
                else CustomizationsStrings.DELETE_CONFIRM,
                onClick = presenter::restore,
                destructive = true,
                element = ElementId.RESTORE_CUSTOMIZATION,
            )
        }
    }
}
