/*
 * Renders the memory settings page and a full-page memory editor, both driven by the state flow of
 * a single MemoryPresenter. MemorySection lays out three form sections: the use and learning
 * toggles, the file's size with reveal, edit and clear actions above an inline text area, and the
 * list of recorded updates with undo buttons. While a clear is pending, it also draws a
 * confirmation sheet. MemoryEditor draws only while the presenter holds an edit in progress, and
 * its controls call save, discard and cancel on that same presenter. Every text field here is
 * capped at MEMORY_BUDGET.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/** Settings page for MEMORY.md: toggles, file actions and the update history. */
@Composable
fun MemorySection(presenter: MemoryPresenter, timeFormat: TimeFormat) {
    // Each new state emitted by the presenter recomposes this page, so every read below comes from
    // one consistent snapshot.
    val state by presenter.state.collectAsState()
    val memory = state.memory
    val c = Mac.colors
    SectionPage(tag = "settings-memory") {
        FormSection(
            footer = MemoryStrings.INTRO + " " + MemoryStrings.FOLDERS,
        ) {
            row(
                MemoryStrings.USE,
                detail = MemoryStrings.USE_DETAIL,
            ) {
                Switch(
                    checked = memory.enabled,
                    onCheckedChange = presenter::setEnabled,
                    element = ElementId.TOGGLE_MEMORY,
                    label = MemoryStrings.USE,
                    modifier = Modifier.testTag("settings-memory-use"),
                )
            }
            // The detail text changes with state.provider, so the row says why learning is
            // unavailable when no provider is present.
            row(
                MemoryStrings.LEARN,
                detail = if (state.provider) MemoryStrings.LEARN_DETAIL else MemoryStrings.LEARN_NO_PROVIDER,
            ) {
                // The switch shows on only when learning, provider and enabled are all true, and
                // taps are ignored otherwise. Turning memory off therefore shows learning as off
                // without calling setLearning. For example, enabled=false with learning=true shows
                // off, and re-enabling shows it on again.
                Switch(
                    checked = memory.learning && state.provider && memory.enabled,
                    onCheckedChange = { if (state.provider && memory.enabled) presenter.setLearning(it) },
                    element = ElementId.TOGGLE_MEMORY_LEARNING,
                    label = MemoryStrings.LEARN,
                    modifier = Modifier.testTag("settings-memory-learn"),
                )
            }
        }
        // File size and actions.
        FormSection(
            header = "MEMORY.md",
            actions = {
                PushButton(
                    MemoryStrings.REVEAL,
                    onClick = presenter::reveal,
                    element = ElementId.REVEAL_MEMORY,
                )
                PushButton(
                    MemoryStrings.EDIT,
                    onClick = presenter::startEdit,
                    enabled = memory.loaded,
                    element = ElementId.EDIT_MEMORY,
                    modifier = Modifier.testTag("settings-memory-edit"),
                )
                PushButton(
                    MemoryStrings.CLEAR,
                    onClick = presenter::startClear,
                    element = ElementId.CLEAR_MEMORY,
                    destructive = true,
                    modifier = Modifier.testTag("settings-memory-clear"),
                )
            },
            footer = MemoryStrings.size(memory.bytes, MEMORY_BUDGET),
        ) {
            // The footer above reports memory.bytes against MEMORY_BUDGET and is shown whether or
            // not the text has loaded.
            item {
                FormContent {
                    // While an edit is open in the full-page editor, this notice replaces the
                    // inline field so the text is not edited in two places. Until memory.loaded is
                    // true, nothing is shown here and the Edit button stays disabled.
                    if (state.editing != null) {
                        Label(
                            MemoryStrings.EDITING,
                            style = Mac.type.callout,
                            color = c.secondaryLabel,
                            modifier = Modifier.testTag("settings-memory-editing"),
                        )
                    } else if (memory.loaded) {
                        // Recreates the field whenever the file changes underneath it.
                        key(memory.updates.size, memory.updates.firstOrNull()?.atEpochMs, state.clearing) {
                            // Keystrokes go straight to presenter.edit. The two empty
                            // lambdas give this inline field no action in those callback
                            // positions.
                            TextArea(
                                memory.text,
                                presenter::edit,
                                {},
                                {},
                                MEMORY_BUDGET,
                                Modifier.fillMaxWidth().testTag("settings-memory-editor"),
                                placeholder = "MEMORY.md",
                            )
                        }
                    }
                }
            }
        }
        // The notice appears only when memory is disabled. Reveal, Edit and Clear stay available
        // either way.
        if (!memory.enabled) {
            Label(
                MemoryStrings.OFF,
                style = Mac.type.subheadline,
                color = c.secondaryLabel,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        FormSection(
            header = MemoryStrings.UPDATES,
            footer = MemoryStrings.PRIVACY,
        ) {
            // With an empty update list, a single placeholder row stands in for the history.
            if (memory.updates.isEmpty()) {
                item {
                    FormContent {
                        Label(
                            MemoryStrings.NO_UPDATES,
                            style = Mac.type.callout,
                            color = c.secondaryLabel,
                        )
                    }
                }
            }
            // Each row title joins the update's day-month and clock time from atEpochMs with a
            // middle dot. Undo passes the update object itself, but the test tag uses its list
            // index, so tags follow position rather than identity.
            memory.updates.forEachIndexed { index, update ->
                row(
                    "${timeFormat.dayMonth(update.atEpochMs)} · ${timeFormat.clock(update.atEpochMs)}",
                    detail = update.change,
                ) {
                    PushButton(
                        MemoryStrings.UNDO,
                        onClick = { presenter.undo(update) },
                        element = ElementId.UNDO_MEMORY,
                        modifier = Modifier.testTag(MemoryTags.undo(index)),
                    )
                }
            }
        }
    }
    // The sheet is drawn outside SectionPage, over a scrim, whenever state.clearing is true. Clear
    // in the header opens it through startClear, and both dismissing it and Cancel call
    // cancelClear. Only the confirm button calls clear. Because clearing is also part of
    // the inline field's key, that field is rebuilt when the sheet closes and picks up the new
    // text.
    if (state.clearing) {
        Scrim {
            TrackedSheet(ElementId.CLEAR_MEMORY) {
                Sheet(MemoryStrings.CLEAR_TITLE, presenter::cancelClear) {
                    Heading(MemoryStrings.CLEAR_TITLE, style = Mac.type.title3)
                    Label(
                        MemoryStrings.CLEAR_BODY,
                        style = Mac.type.body,
                        color = c.secondaryLabel,
                        modifier = Modifier.width(400.dp),
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        PushButton(
                            MemoryStrings.CANCEL,
                            onClick = presenter::cancelClear,
                            element = ElementId.CANCEL,
                        )
                        PushButton(
                            MemoryStrings.CLEAR_CONFIRM,
                            onClick = presenter::clear,
                            element = ElementId.CLEAR_MEMORY,
                            prominent = true,
                            destructive = true,
                            modifier = Modifier.testTag("settings-memory-confirm"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-page editor for MEMORY.md; shows nothing while no edit is in progress.
 */
@Composable
fun MemoryEditor(
    presenter: MemoryPresenter,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by presenter.state.collectAsState()
    // Returns before drawing anything when no edit is in progress. Otherwise the captured editing
    // value supplies the text for this composition.
    val editing = state.editing ?: return
    TrackedScreen(ScreenId.SETTINGS_MEMORY_EDITOR) {
    // Cancel asks for confirmation with unsaved changes, and dismissing that prompt keeps
    // editing. state.discarding decides whether the prompt is visible.
    EditorPage(
        title = MemoryStrings.EDIT_TITLE,
        discarding = state.discarding,
        onCancel = presenter::cancel,
        onKeep = presenter::keepEditing,
        onDiscard = presenter::discard,
        modifier = modifier.testTag("settings-memory-editor-page"),
    ) {
        Label(
            MemoryStrings.EDITOR_BODY,
            style = Mac.type.callout,
            color = Mac.colors.secondaryLabel,
        )
        // The field's submit and cancel callbacks reuse save and cancel, so keyboard
        // actions behave like the buttons below. The text is capped at MEMORY_BUDGET.
        AssistedEditor(
            editing.text,
            presenter::change,
            presenter::save,
            presenter::cancel,
            MEMORY_BUDGET,
            "MEMORY.md",
            presenter.assist,
            {
                // This reads presenter.state.value directly rather than the collected snapshot, so
                // it sees the state right after cancel(). onProviders runs only if that call ended
                // the edit.
                presenter.cancel()
                if (presenter.state.value.editing == null) onProviders()
            },
            Modifier.weight(1f),
            "settings-memory-editor-field",
        )
        // The warning row appears only while state.privateData is non-null. Its string is shown as
        // given, and the button hands removal to removePrivate.
        state.privateData?.let { warning ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(
                    warning,
                    style = Mac.type.callout,
                    color = Mac.colors.orange,
                    modifier = Modifier.weight(1f).testTag("settings-memory-private-data"),
                )
                PushButton(
                    PrivacyStrings.REMOVE_PRIVATE,
                    onClick = presenter::removePrivate,
                    element = ElementId.REMOVE_PRIVATE_DATA,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Cancel goes through cancel, the same path as the field's cancel callback, rather
            // than dropping the edit directly.
            PushButton(
                MemoryStrings.CANCEL,
                onClick = presenter::cancel,
                element = ElementId.CANCEL,
            )
            // Save is the same action as submit in the field, so both persist through
            // presenter.save.
            PushButton(
                MemoryStrings.SAVE,
                onClick = presenter::save,
                element = ElementId.SAVE_MEMORY,
                prominent = true,
                modifier = Modifier.testTag("settings-memory-save"),
            )
        }
    }
    }
}

/** Size cap for MEMORY.md. */
private const val MEMORY_BUDGET = 8_000
