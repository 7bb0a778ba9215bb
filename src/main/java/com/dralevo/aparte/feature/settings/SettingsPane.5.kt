package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.permissions.PermissionsRevokeSheet

// Confirmation sheets of the settings pane and their content, each opened through
// TrackedSheet so the sheet is tagged with its analytics element id.
@Composable
private fun AcceptProviderSheet(draft: ConnectionDraft, presenter: SettingsPresenter, state: State<*>) {
    TrackedSheet(ElementId.ACCEPT_PROVIDER) { AcceptProviderContent(draft, presenter, state) }
}
@Composable
private fun RemoveProviderSheet(connection: StoredConnection, presenter: SettingsPresenter) {
    TrackedSheet(ElementId.REMOVE_PROVIDER) { RemoveProviderContent(connection, presenter) }
}

@Composable
private fun RemoveProviderContent(connection: StoredConnection, presenter: SettingsPresenter) {
    RemoveSheet(connection, presenter)
}
@Composable
private fun RemoveModelsSheet(speech: SpeechModelsPresenter, speechState: State<SpeechModelsUiState>) {
    TrackedSheet(ElementId.REMOVE_MODELS) { RemoveModelsContent(speech, speechState) }
}

@Composable
private fun RemoveModelsContent(speech: SpeechModelsPresenter, speechState: State<SpeechModelsUiState>) {
    // The sheet state is derived inside the sheet's content, so the derivation only runs while the
    // sheet is composed.
    val sheetState = speechStateOf(speechState)
    // Argument order picks the overload that takes the derived state first. Passing (speech,
    // speechState) would resolve to the wrapper above and recurse without end.
    RemoveModelsSheet(sheetState, speech)
}
@Composable
private fun EraseDataSheet(data: DataPresenter, dataState: State<DataUiState>) {
    TrackedSheet(ElementId.ERASE_DATA) { EraseDataContent(data, dataState) }
}

@Composable
private fun EraseDataContent(data: DataPresenter, dataState: State<DataUiState>) {
    EraseSheet(dataStateOf(dataState), data)
}
@Composable
private fun EnableSyncSheet(data: DataPresenter) {
    TrackedSheet(ElementId.ENABLE_SYNC) { SyncContent(data) }
}

@Composable
private fun SyncContent(data: DataPresenter) {
    SyncSheet(data)
}
@Composable
private fun DeleteCloudSheet(data: DataPresenter, dataState: State<DataUiState>) {
    TrackedSheet(ElementId.DELETE_CLOUD_COPY) { DeleteCloudContent(data, dataState) }
}

@Composable
private fun DeleteCloudContent(data: DataPresenter, dataState: State<DataUiState>) {
    val state = dataStateOf(dataState)
    // Argument order picks the overload that takes the derived state first. Passing (data,
    // dataState) would resolve to the wrapper above and recurse without end.
    DeleteCloudSheet(state, data)
}
@Composable
private fun OpenSystemSettingsSheet(permissions: PermissionsPresenter) {
    // The permissions revoke sheet is reported under the OPEN_SYSTEM_SETTINGS element id, so
    // analytics for it appear under that id.
    TrackedSheet(ElementId.OPEN_SYSTEM_SETTINGS) { RevokePermissionsContent(permissions) }
}

@Composable
private fun RevokePermissionsContent(permissions: PermissionsPresenter) {
    PermissionsRevokeSheet(permissions)
}
@Composable
private fun ConfirmRetentionSheet(change: RetentionChange, data: DataPresenter) {
    TrackedSheet(ElementId.CONFIRM_RETENTION) { RetentionContent(change, data) }
}

@Composable
private fun RetentionContent(change: RetentionChange, data: DataPresenter) {
    RetentionSheet(change, data)
}
