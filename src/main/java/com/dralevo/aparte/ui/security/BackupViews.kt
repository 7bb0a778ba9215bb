/*
 * Renders the passphrase form for exporting or restoring a backup, plus the confirmation alert
 * shown before a restore, both driven by one presenter's state flow. Each composable collects
 * presenter.state and recomposes when it changes, and every user action is passed back to a
 * presenter method rather than handled here. The form draws nothing while mode is null, and the
 * alert draws nothing unless confirming is true. In export mode the form adds a strength meter, a
 * length hint, a confirm field and a mismatch warning. In restore mode it shows only the
 * passphrase field.
 */
package com.dralevo.aparte.ui.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/** The full backup / restore form. */
@Composable
fun BackupForm(presenter: BackupPresenter, modifier: Modifier = Modifier) {
    val state by presenter.state.collectAsState()
    // A null mode means no operation is active, so the form emits nothing and the focus requester
    // below is never remembered.
    val mode = state.mode ?: return
    val focus = remember { FocusRequester() }
    // Keyed on mode, so focus moves to the passphrase field on first show and again whenever the
    // mode switches. Any failure from requestFocus is discarded rather than breaking composition.
    LaunchedEffect(mode) { runCatching { focus.requestFocus() } }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The file path, when one is set.
        state.path?.let { Label(it, Mac.type.caption, color = Mac.colors.secondaryLabel) }

        Label(BackupFormStrings.PASSPHRASE, Mac.type.body)
        // Submitting or cancelling from inside the field calls the same presenter methods as the
        // buttons below.
        TextInput(
            value = state.passphrase,
            onValueChange = presenter::setPassphrase,
            onSubmit = presenter::submit,
            onCancel = presenter::cancel,
            secure = true,
            modifier = Modifier.fillMaxWidth().testTag("backup-passphrase"),
            focusRequester = focus,
            description = BackupFormStrings.PASSPHRASE,
        )

        if (mode == BackupMode.EXPORT) {
            StrengthMeter(state.passphrase)
            // The presenter decides lengthOk. While it is false, the hint reports the current
            // length, for example 5 after typing five characters.
            if (!state.lengthOk)
                Label(SecurityStrings.length(state.passphrase.length), Mac.type.caption, color = Mac.colors.secondaryLabel)
            Label(BackupFormStrings.CONFIRM, Mac.type.body)
            TextInput(
                value = state.confirm,
                onValueChange = presenter::setConfirm,
                onSubmit = presenter::submit,
                onCancel = presenter::cancel,
                secure = true,
                modifier = Modifier.fillMaxWidth().testTag("backup-confirm"),
                description = BackupFormStrings.CONFIRM,
            )
            // The warning waits until something is typed, so an empty confirm field never shows a
            // mismatch.
            if (state.confirm.isNotEmpty() && !state.matches)
                StatusText(StatusKind.WARNING, SecurityStrings.MISMATCH, Mac.type.caption)
            Label(BackupFormStrings.EXPORT_NOTE, Mac.type.callout, color = Mac.colors.orange)
        }

        state.error?.let { StatusText(StatusKind.ERROR, it) }
        // Busy also disables Cancel below, so the user cannot back out while work is running.
        if (state.busy) Label(BackupFormStrings.WORKING, Mac.type.caption, color = Mac.colors.secondaryLabel)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            PushButton(
                BackupFormStrings.CANCEL, presenter::cancel,
                enabled = !state.busy, element = ElementId.CANCEL,
            )
            // The label and analytics element follow the mode: Save for export, Open for restore.
            // Enabling rests only on the presenter's ready flag.
            PushButton(
                text = if (mode == BackupMode.EXPORT) BackupFormStrings.SAVE else BackupFormStrings.OPEN,
                onClick = presenter::submit,
                modifier = Modifier.testTag("backup-submit"),
                prominent = true,
                enabled = state.ready,
                element = if (mode == BackupMode.EXPORT) ElementId.EXPORT_BACKUP else ElementId.RESTORE_BACKUP,
            )
        }
    }
}

/** The confirmation alert shown over the form before a restore. */
@Composable
fun BackupConfirmAlert(presenter: BackupPresenter) {
    val state by presenter.state.collectAsState()
    // Shares the same state as the form, so the alert appears as soon as the presenter sets
    // confirming.
    if (!state.confirming) return
    Scrim {
        TrackedSheet(ElementId.CONFIRM_RESTORE) {
            // Dismissing the sheet itself routes to dismissConfirm, the same as the Cancel button.
            Sheet(BackupFormStrings.ALERT_TITLE, presenter::dismissConfirm, Modifier.testTag("backup-alert")) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Heading(BackupFormStrings.ALERT_TITLE, Mac.type.headline)
                    Label(BackupFormStrings.ALERT_BODY, Mac.type.body)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PushButton(BackupFormStrings.CANCEL, presenter::dismissConfirm, element = ElementId.CANCEL)
                        // Only this destructive button calls presenter.confirm, so a restore goes
                        // ahead only after an explicit choice to replace.
                        PushButton(
                            BackupFormStrings.REPLACE, presenter::confirm,
                            prominent = true, destructive = true, element = ElementId.CONFIRM_RESTORE,
                        )
                    }
                }
            }
        }
    }
}
