package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.ai.skills.Skill
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * The provider picker's rows: built from the slots and the Apple Intelligence connections,
 * sorted, one item per row.
 */
private fun FormScope.providerPickerSection(
    slots: List<ProviderSlot>,
    connections: List<StoredConnection>,
    onConnect: (ProviderSlot) -> Unit,
) {
    // Only connections whose kind is exactly "APPLE_INTELLIGENCE" are passed to providerRows.
    val apple = connections.filter { it.kind == "APPLE_INTELLIGENCE" }
    val rows = providerRows(slots, apple)
    // sortedBy on a Boolean puts false first, so cloud providers come before on-device rows; the
    // sort is stable, so rows of the same kind keep the order providerRows gave them.
    for (row in rows.sortedBy { it.slot.kind.onDevice }) item { ProviderRowItem(row, onConnect) }
}

/** The row's provider logo. */
@Composable
private fun providerRowLogo(row: ProviderRow) =
    ProviderLogo(row.slot)

/** The row's trailing actions: the Apple Intelligence info, and connect, balance or remove buttons. */
@Composable
private fun RowScope.providerRowActions(
    row: ProviderRow,
    connection: StoredConnection?,
    onConnect: (ProviderSlot) -> Unit,
    onRemove: ((Long) -> Unit)?,
    balance: Boolean,
    uriHandler: UriHandler,
) {
    // On-device rows show an info icon and a Learn More button that opens the Apple Intelligence sheet.
    if (row.slot.kind.onDevice) {
        // learning belongs to this row's composition, so the sheet closes if the row leaves it.
        var learning by remember { mutableStateOf(false) }
        AppleIntelligenceInfoIcon()
        PushButton(SettingsStrings.LEARN_MORE, remember { { learning = true } }, Modifier.testTag("settings-learn-more"), trackedElement = ElementId.LEARN_APPLE_INTELLIGENCE)
        if (learning) AppleIntelligenceSheet(remember { { learning = false } })
    }
    if (connection == null) {
        // Not connected: a link to the provider's key page, if it has one, and a Connect button.
        row.slot.keysUrl?.let { url -> LinkLine("", SettingsStrings.API_KEY_LINK, url, Modifier.testTag("settings-keys-link"), trackedElement = ElementId.OPEN_API_KEYS_PAGE) }
        val connectLabel = if (row.slot.kind.onDevice) SettingsStrings.USE_ON_MAC else SettingsStrings.CONNECT
        // The lambda is rebuilt whenever onConnect or row changes, so it never connects a stale
        // slot.
        val onConnectClick = remember(onConnect, row) { { onConnect(row.slot) } }
        PushButton(connectLabel, onConnectClick, primary = row.slot.kind.onDevice, trackedElement = ElementId.CONNECT_PROVIDER)
    } else {
        // The Balance button appears only when balance is true and the slot has a billingUrl.
        // runCatching swallows any failure from openUri, so a URL that can't be opened does
        // nothing instead of throwing.
        balance.let { hasBalance -> if (hasBalance) { row.slot.billingUrl?.let { url ->
            val openBalance = remember(this, uriHandler, url) { { runCatching { uriHandler.openUri(url) } } }
            PushButton(SettingsStrings.BALANCE, openBalance, trackedElement = ElementId.OPEN_BALANCE) } } }
        // The lambda captures connection, so it is keyed on it and removes the current id.
        onRemove?.let { removeHandler -> val onRemoveClick = remember(onRemove, connection) { { removeHandler(connection.id) } }
        PushButton(SettingsStrings.REMOVE, onRemoveClick, destructive = true, trackedElement = ElementId.REMOVE_PROVIDER) }
    }
}

/** The default model picker; the selection falls back to the first model when the saved
 *  default isn't listed. */
@Composable
private fun RowScope.defaultModelPicker(state: SettingsUiState, presenter: SettingsPresenter) {
    // indexOfFirst returns -1 when the saved default isn't in the list, and coerceAtLeast turns
    // that into 0.
    GroupedPicker(
        label = SettingsStrings.DEFAULT_MODEL,
        options = state.models.picks(),
        selected = state.models.indexOfFirst { it.choice == state.defaultModel }.coerceAtLeast(0),
        onSelect = remember(state, presenter) {
            { i: Int -> val c = state.models[i].choice; presenter.setDefaultModel(c.connectionId, c.modelId) }
        },
        trackedElement = ElementId.CHOOSE_DEFAULT_MODEL,
        trackedValues = state.models.trackedValues(),
    )
}

/** A per-skill model picker row: choosing Default clears the skill's model override. */
private fun FormScope.skillModelPicker(skill: Skill, presenter: SettingsPresenter, state: SettingsUiState) {
    item {
        val options = listOf(Default) + state.models.picks()
        // Index 0 is the Default entry, so model indices are shifted by one.
        val selected = state.skillModels[skill.id]?.let { c ->
            state.models.indexOfFirst { it.choice == c }.takeIf { it >= 0 }?.plus(1) ?: 0
        } ?: 0
        // onSelect passes getOrNull(i - 1). Picking Default (i = 0) gives getOrNull(-1), which is
        // null and clears the override; picking i = 3 sets models[2].
        GroupedPicker(
            label = skill.name,
            options = options,
            selected = selected,
            onSelect = remember(skill.id, state, presenter) {
                { i: Int -> presenter.setSkillModel(skill.id, state.models.getOrNull(i - 1)?.choice) }
            },
        )
    }
}
