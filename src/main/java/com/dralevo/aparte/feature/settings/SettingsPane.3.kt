package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.designsystem.FormRow
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Sheet

@Composable
fun ProviderPicker(slots: List<ProviderSlot>, modifier: Modifier = Modifier, connections: List<StoredConnection> = emptyList(), onConnect: (ProviderSlot) -> Unit) {
    // On-device providers get their own intro copy.
    val footer = if (slots.any { it.kind.onDevice } ) SettingsStrings.PROVIDERS_INTRO_ON_DEVICE else SettingsStrings.PROVIDERS_INTRO
    FormSection(
        modifier.testTag("settings-provider-picker"),
        footer = footer,
    ) {
        slots.forEach { slot ->
            item {
                ProviderRowItem(
                    ProviderRow(slot, connections.firstOrNull { connection -> connection.providerId == slot.id }),
                    onConnect,
                    onRemove = {},
                )
            }
        }
    }
}

@Composable
private fun ProviderRowItem(row: ProviderRow, onConnect: (ProviderSlot) -> Unit, onRemove: (Long) -> Unit, balance: Boolean = true) {
    val uri = LocalUriHandler.current
    val connection = row.connection
    FormRow(
        SettingsStrings.provider(row.slot),
        SettingsStrings.providerDetail(row),
        Modifier.testTag(if (connection == null) "settings-provider" else "settings-connection"),
        { ProviderIcon(row.slot) },
    ) {
        if (connection == null) {
            FormTrailingButton(SettingsStrings.ACTION_CONNECT, { onConnect(row.slot) })
        } else {
            if (balance) {
                BalanceLabel(row)
            }
            // The console button appears only for slots that define a consoleUrl.
            row.slot.consoleUrl?.let { url ->
                FormTrailingButton(SettingsStrings.ACTION_OPEN_CONSOLE, { uri.openUri(url) })
            }
            // Removal is keyed by the connection id, not the slot, so it targets the specific
            // stored connection.
            FormTrailingButton(SettingsStrings.ACTION_REMOVE, { onRemove(connection.id) })
        }
    }
}

@Composable
private fun Models(state: SettingsUiState, presenter: SettingsPresenter) {
    val skills = presenter.skills.skills()
    FormSection(
        Modifier.testTag("settings-models"),
        footer = SettingsStrings.MODELS_INTRO,
    ) {
        item { ModelPicker(skills, state, presenter) }
    }
}

@Composable
private fun ConnectSheet(draft: ConnectionDraft, presenter: SettingsPresenter, hourTokens: Int?) {
    val c = Mac.colors
    // Remembered so the same FocusRequester survives recomposition and stays attached to the field
    // that ConnectForm binds it to.
    val focus = remember { FocusRequester() }
    // Focus the first field whenever the sheet opens for a slot.
    LaunchedEffect(draft.slot) { focus.requestFocus() }
    Sheet(
        SettingsStrings.connectTitle(draft.slot),
        presenter::cancelDraft,
        Modifier.testTag("settings-connect"),
        { ConnectActions(presenter, draft) },
    ) {
        ConnectForm(draft, c, presenter, focus, hourTokens)
    }
}
