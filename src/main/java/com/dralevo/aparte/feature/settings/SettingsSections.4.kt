package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Sheet

/** Privacy settings page: local-AI and confirm toggles, voices, sharing, retention and delete. */
@Composable
fun PrivacySection(
    state: DataUiState,
    presenter: DataPresenter,
    timeFormat: TimeFormat,
    privacy: PrivacyPresenter? = null,
    voices: VoiceProfilesPresenter? = null,
    /** Voice enrollment controls. Defaults to none. */
    log: @Composable (() -> Unit)? = null,
) {
    val c = Mac.colors
    // Only true when a voice-profiles presenter is present and reports itself available.
    val recognizeVoices = voices?.state?.collectAsState()?.value?.available ?: false
    SectionPage("settings-privacy") {
        FormSection(
            title = SettingsStrings.PRIVACY_TITLE,
            footer = SettingsStrings.PRIVACY_INTRO,
        ) {
            MacToggle(
                title = SettingsStrings.LOCAL_AI_TITLE,
                subtitle = SettingsStrings.LOCAL_AI_SUB,
                checked = state.localMode,
                onCheckedChange = presenter::setLocalMode,
            )
            MacFormDivider()
            MacToggle(
                title = SettingsStrings.CONFIRM_EGRESS_TITLE,
                subtitle = SettingsStrings.CONFIRM_EGRESS_SUB,
                checked = state.confirmEgress,
                onCheckedChange = presenter::setConfirmEgress,
            )
            MacFormDivider()
            // The footer depends on whether voices can be recognized at all.
            MacRow(
                title = SettingsStrings.VOICES_TITLE,
                footer = if (recognizeVoices) SettingsStrings.VOICES_RECOGNIZE_SUB
                else SettingsStrings.VOICES_ABSENT_HINT,
            ) {
                // With no log supplied, the voices row shows only its title and footer.
                log?.invoke()
            }
            MacFormDivider()
            MacRow(
                title = SettingsStrings.SHARING_TITLE,
                footer = SettingsStrings.SHARING_SUB,
            ) {
                MacButton(SettingsStrings.SHARING_MANAGE, onClick = presenter::sync)
            }
            // The retention buttons open the confirm sheet rather than acting on tap.
            if (state.canManageRetention) {
                MacFormDivider()
                MacRow(
                    title = SettingsStrings.RETENTION_TITLE,
                    footer = state.retentionStatusLine,
                ) {
                    // Both retention buttons share state.retentionEnabled, so they are always
                    // enabled or disabled together.
                    MacButton(
                        label = SettingsStrings.RETENTION_PREVIEW,
                        onClick = { presenter.previewRetention(null) },
                        style = MacButtonStyle.Plain,
                        enabled = state.retentionEnabled,
                    )
                    // Passes 0 where the preview button passes null. Both go through
                    // previewRetention, so neither deletes anything on tap.
                    MacButton(
                        label = SettingsStrings.RETENTION_ALL,
                        onClick = { presenter.previewRetention(0) },
                        style = MacButtonStyle.Plain,
                        enabled = state.retentionEnabled,
                        modifier = Modifier
                            .padding(start = Mac.Space.S)
                            .testTag("settings-retention-all"),
                    )
                }
            }
        }
        // Uses the same condition as the retention row above, so this clause never appears without
        // the retention controls.
        if (state.canManageRetention) {
            Text(
                text = SettingsStrings.AUTO_RETENTION_CLAUSE,
                style = Mac.Type.caption,
                color = c.ink2,
                modifier = Modifier.testTag("settings-privacy-auto-retention-clause"),
            )
        }
        // A null privacy presenter counts as not presented, so the field is skipped.
        if (privacy?.presented == true) {
            PrivacyContextField(state = privacy)
        }
        FormSection(
            title = SettingsStrings.FORGETTING_TITLE,
            footer = SettingsStrings.FORGETTING_SUB,
        ) {
            MacButton(
                label = SettingsStrings.FORGETTING_CTA,
                onClick = presenter::deleteAll,
                style = MacButtonStyle.Quiet(tint = Mac.colors.signal),
            )
        }
    }
}

/**
 * The log of what left the device, filterable by kind.
 */
@Composable
fun SharingLog(
    egress: List<EgressEntry>,
    timeFormat: TimeFormat,
    agents: Map<Long, String>? = emptyMap(),
    // Defaults to the AI kind.
    egressFilter: EgressKind? = EgressKind.AI,
    onEgressFilter: ((EgressKind?) -> Unit)? = {},
) {
    val c = Mac.colors
    FormSection(
        modifier = Modifier.testTag("settings-egress"),
        title = SettingsStrings.EGRESS,
        footer = SettingsStrings.EGRESS_INTRO,
    ) {
        // The filter chips only matter once there is something to filter.
        if (egress.isNotEmpty()) {
            EgressFilterChips(selected = egressFilter, onSelect = onEgressFilter, colors = c)
        }
        // Rows are drawn even when egress is empty; only the chips are hidden.
        EgressRows(egress = egress, filter = egressFilter, timeFormat = timeFormat, agents = agents)
    }
}

/**
 * Confirms a retention change before any meeting is deleted.
 */
@Composable
fun RetentionSheet(change: RetentionChange, presenter: DataPresenter) {
    // The same title heads the sheet and labels the confirm button, so both always name the same
    // meeting count from change.meetings.
    val title = SettingsStrings.retentionTitle(change.meetings)
    Sheet(
        title = title,
        onDismiss = presenter::cancelRetention,
        modifier = Modifier.testTag("settings-retention-confirm"),
    ) {
        MacButton(
            label = title,
            onClick = { presenter.confirmRetention(change) },
            style = MacButtonStyle.Quiet(tint = Mac.colors.signal),
        )
    }
}

/**
 * Asks for consent before syncing.
 */
@Composable
fun SyncSheet(presenter: DataPresenter) {
    Sheet(
        title = SettingsStrings.SYNC_TITLE,
        onDismiss = presenter::cancelSync,
        modifier = Modifier.testTag("settings-sync-consent"),
    ) {
        MacButton(label = SettingsStrings.SYNC_CONFIRM, onClick = presenter::confirmSync)
    }
}
