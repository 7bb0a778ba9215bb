package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

// Page content of the privacy section: recognition, privacy controls, usage, storage,
// iCloud sync, voice profiles, retention, erase and the optional egress log.
@Composable
private fun ColumnScope.PrivacySectionContent(
    recognizeVoices: Boolean,
    privacy: PrivacyPresenter?,
    state: DataUiState,
    presenter: DataPresenter,
    voices: VoiceProfilesPresenter?,
    palette: MacPalette,
    egressLog: (@Composable () -> Unit)?,
    timeFormat: TimeFormat,
) {
    FormSection(body = { PrivacyRecognitionSection(recognizeVoices, this) })

    // Privacy controls and voice profiles are omitted when their presenter is null.
    if (privacy != null) PrivacyControls(privacy)

    // The usage section is skipped when there is no usage value; when locked, that value goes
    // unused and only the beta footer shows.
    state.usage?.let { usage ->
        if (state.usageLocked) {
            FormSection(
                footer = SettingsStrings.USAGE_BETA,
                body = { UsageLockedSection(this) }
            )
        } else {
            FormSection(
                footer = SettingsStrings.USAGE_DETAIL,
                body = { UsageDetailSection(usage, presenter, this) }
            )
        }
    }

    FormSection(
        header = SettingsStrings.WHERE,
        footer = SettingsStrings.KEYS,
        body = { WhereAndKeysSection(state, presenter, this) }
    )

    // Shown only when sync status exists. The footer depends on whether sync is supported, and the
    // cloud-copy action appears only when cloudCopy is set; the outer braces are the if-branch,
    // the inner ones the action lambda.
    state.sync?.let { syncStatus ->
        FormSection(
            header = SettingsStrings.ICLOUD,
            footer = if (syncStatus.supported) SettingsStrings.SYNC_INTRO
            else SettingsStrings.SYNC_UNSUPPORTED,
            action = if (state.cloudCopy) { { CloudCopyAction(presenter, state) } } else null,
            body = { SyncSection(syncStatus, timeFormat, state, presenter, palette, this) }
        )
    }

    if (voices != null) VoiceProfilesSection(voices, timeFormat)

    FormSection(
        footer = SettingsStrings.retentionDetail(state.retention),
        body = { RetentionSection(state, presenter, this) }
    )

    FormSection(
        header = SettingsStrings.ERASE,
        footer = SettingsStrings.ERASE_INTRO,
        action = { EraseAction(presenter, state) },
        body = {
            // Status rows: recording in progress, erase done, and the last error if any.
            if (state.recording) {
                item { RecordingStatus(palette) }
            }
            if (state.erased) {
                item { ErasedStatus() }
            }
            state.error?.let { error ->
                item {
                    FormContent {
                        StatusText(StatusKind.ERROR, error)
                    }
                }
            }
        }
    )

    // Drawn last, below erase, and only when a log composable is supplied.
    egressLog?.invoke()
}
