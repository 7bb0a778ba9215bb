package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.sync.SyncProblem
import com.dralevo.aparte.core.sync.SyncStatus
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import kotlin.enums.EnumEntries

/**
 * Wrapping in `FormContent` lets the unlock content be added as its own form item.
 */
@Composable
private fun LockedSection(
    state: DataUiState,
    presenter: DataPresenter,
) = FormContent { LockedContent(state, presenter) }

@Composable
private fun ErrorText(error: String) =
    StatusText(StatusKind.ERROR, error)

@Composable
private fun ErrorSection(error: String) =
    FormContent { ErrorText(error) }

// ----- Sync -----

/**
 * The sync section: a sync toggle, then — only while sync is on — its status
 * row, followed by any sync problem, a cloud-deletion notice or a sync error.
 */
private fun FormScope.syncSection(
    sync: SyncStatus,
    timeFormat: TimeFormat,
    state: DataUiState,
    presenter: DataPresenter,
    c: MacPalette,
) {
    row(SettingsStrings.SYNC) { syncRowContent(sync, presenter, c) }
    if (sync.enabled) {
        row(SettingsStrings.syncStatus(sync, timeFormat)) { syncStatusRowContent(presenter, sync, state) }
    }
    // The problem shows whenever sync is supported, even while the toggle is off; a null problem
    // or unsupported sync adds nothing here.
    sync.problem.takeIf { sync.supported }
        ?.let { problem ->
            item { SyncProblemContent(problem) }
            // The unlock form and the wrong-passphrase notice belong only to a locked store, so
            // `syncWrong` is ignored for any other problem.
            if (problem == SyncProblem.LOCKED) {
                item { LockedSection(state, presenter) }
                if (state.syncWrong) item { SyncWrongPassphraseSection() }
            }
        }
    // The cloud-deletion notice and the sync error sit outside the supported and enabled checks,
    // so they still show after sync is switched off.
    if (state.cloudDeleted) item { CloudDataDeletedSection() }
    state.syncError?.let { item { ErrorSection(it) } }
}

// ----- Retention -----

/**
 * The data-retention settings: a retention toggle and — only while it's on —
 * a picker for the retention period.
 */
private fun FormScope.retentionSection(
    state: DataUiState,
    presenter: DataPresenter,
) {
    row(SettingsStrings.RETENTION) { retentionRow(state, presenter) }
    // A null period means retention is off, so the picker row disappears along with the period the
    // toggle reads.
    state.retention?.let { period ->
        val periods = RetentionPeriod.entries
        // The labels, the selected index and the index-to-period lookup all use this one entry
        // order, so a picked index always maps back to the period it labels.
        row(SettingsStrings.RETENTION_AFTER) { retentionAfterRow(periods, period, presenter) }
    }
}

/** The retention toggle; it is on whenever a retention period is set. */
@Composable
private fun RowScope.retentionRow(
    state: DataUiState,
    presenter: DataPresenter,
) = Switch(
    state.retention != null,
    remember(presenter) { presenter::setRetentionEnabled },
    SettingsStrings.RETENTION,
    Modifier.testTag("settings-retention"),
    ElementId.TOGGLE_RETENTION,
)

/** The picker for how long sessions are kept. */
@Composable
private fun RowScope.retentionAfterRow(
    periods: EnumEntries<RetentionPeriod>,
    period: RetentionPeriod,
    presenter: DataPresenter,
) = PopupPicker(
    SettingsStrings.RETENTION_AFTER,
    periods.map { SettingsStrings.period(it) },
    periods.indexOf(period),
    remember(presenter, periods) { { index: Int -> presenter.chooseRetention(periods[index]) } },
    Modifier.testTag("settings-retention-period"),
    ElementId.CHOOSE_RETENTION_PERIOD,
    periods.map { it.key },
)

/** The destructive erase-everything action, disabled while recording or while a wipe runs. */
@Composable
private fun RowScope.eraseRow(
    presenter: DataPresenter,
    state: DataUiState,
) = PushButton(
    SettingsStrings.ERASE_BUTTON,
    remember(presenter) { presenter::erase },
    destructive = true,
    enabled = !state.recording && !state.erasing,
    id = ElementId.ERASE_DATA,
)

@Composable
private fun EraseWhileRecordingLabel(c: MacPalette) =
    Label(
        SettingsStrings.ERASE_WHILE_RECORDING,
        Mac.type.callout,
        c.secondaryLabel,
    )

/** The caption shown while erase-everything is disabled because a session is recording. */
@Composable
private fun EraseWhileRecordingSection(c: MacPalette) =
    FormContent { EraseWhileRecordingLabel(c) }
