package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.sync.SyncProblem
import com.dralevo.aparte.core.sync.SyncStatus
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextInput

/** The sync enable toggle, or a quiet note when this build cannot sync. */
@Composable
private fun RowScope.syncToggleItem(
    sync: SyncStatus,
    presenter: DataPresenter,
    palette: MacPalette,
) {
    // Builds without sync support get a plain note instead of a switch, so setSyncEnabled can't be
    // called there.
    if (sync.supported) {
        Switch(
            checked = sync.enabled,
            onCheckedChange = presenter::setSyncEnabled,
            label = SettingsStrings.SYNC,
            modifier = Modifier.testTag("settings-sync"),
            elementId = ElementId.TOGGLE_SYNC,
        )
    } else {
        Label(
            SettingsStrings.SYNC_UNAVAILABLE,
            style = Mac.type.body,
            color = palette.secondaryLabel,
        )
    }
}

/** Button that starts a sync right away. */
@Composable
private fun RowScope.syncNowButton(
    presenter: DataPresenter,
    sync: SyncStatus,
    state: DataUiState,
) {
    // Disabled for two separate reasons: a sync already running in SyncStatus, or this screen's
    // own sync work still busy in DataUiState.
    PushButton(
        label = SettingsStrings.SYNC_NOW,
        onClick = presenter::syncNow,
        enabled = !sync.syncing && !state.syncBusy,
        elementId = ElementId.SYNC_NOW,
    )
}

/** A sync problem, shown as one warning line. */
@Composable
private fun syncProblemText(problem: SyncProblem) {
    StatusText(StatusKind.WARNING, SettingsStrings.syncProblem(problem))
}

/** [syncProblemText] as a form row rather than a bare line of text. */
@Composable
private fun syncProblemContent(problem: SyncProblem) {
    // FormContent gives the warning the same layout as other form rows.
    FormContent { syncProblemText(problem) }
}

/** Passphrase field plus an Unlock button. */
@Composable
private fun passphraseRow(state: DataUiState, presenter: DataPresenter) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all width the button does not need; clearing sets the
        // passphrase to an empty string, which also disables Unlock.
        TextInput(
            value = state.syncPassphrase,
            onValueChange = presenter::setSyncPassphrase,
            onSubmit = presenter::unlockSync,
            onClear = { presenter.setSyncPassphrase("") },
            modifier = Modifier
                .weight(1f)
                .testTag("settings-sync-passphrase"),
            isPassword = true,
            label = SettingsStrings.SYNC_PASSPHRASE,
        )
        // Unlock stays disabled until something is typed and while another sync action is busy, so
        // an empty passphrase never reaches unlockSync from this button.
        PushButton(
            label = SettingsStrings.SYNC_UNLOCK,
            onClick = presenter::unlockSync,
            enabled = state.syncPassphrase.isNotEmpty() && !state.syncBusy,
            elementId = ElementId.UNLOCK_SYNC,
        )
    }
}
