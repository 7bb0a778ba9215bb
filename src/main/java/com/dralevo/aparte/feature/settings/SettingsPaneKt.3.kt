package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch

@Composable
private fun AiHubContent(presenter: SettingsPresenter) {
    FormSection {
        // Each child of the AI section becomes a link row that selects that child in the
        // presenter.
        for (section in SettingsSection.AI.children) {
            link(
                label = title(section),
                leading = { SidebarIcon(icon = icon(section), tint = tint(section)) },
                onClick = { presenter.select(section) },
            )
        }
    }
}

@Composable
private fun ColumnScope.ProvidersContent(
    presenter: SettingsPresenter,
    state: SettingsUiState,
    c: MacPalette,
) {
    // The footer switches to the on-device intro when any slot runs on device.
    val onDevice = presenter.slots.any { it.kind.onDevice }
    FormSection(
        footer = if (onDevice) SettingsStrings.PROVIDERS_INTRO_ON_DEVICE else SettingsStrings.PROVIDERS_INTRO,
    ) {
        // One row per entry from providerRows, built from the presenter's slots and the connection
        // state together.
        providerRows(presenter.slots, state.connections).forEach { row ->
            item {
                // Removal goes through presenter.startRemove rather than removing at once; the
                // presenter's balance is passed to every row.
                ProviderRowItem(row, presenter::connect, { presenter.startRemove(it) }, presenter.balance)
            }
        }
    }
    // The error shows under the section only while providerError is non-null.
    state.providerError?.let { StatusText(kind = StatusKind.ERROR, message = it) }
    // Hourly token estimate, shown when the state carries one.
    state.hourTokens?.let { tokens ->
        Label(
            text = SettingsStrings.hourTokens(tokens),
            type = Mac.type.subheadline,
            color = c.secondaryLabel,
            modifier = Modifier.padding(horizontal = 4.dp).testTag("settings-estimate"),
        )
    }
}

@Composable
private fun RowScope.GoToProvidersButton(presenter: SettingsPresenter) {
    // Jumps straight to the providers section and reports the tap under GO_TO_PROVIDERS.
    PushButton(
        title = SettingsStrings.GO_TO_PROVIDERS,
        onClick = { presenter.select(SettingsSection.PROVIDERS) },
        element = ElementId.GO_TO_PROVIDERS,
    )
}

/**
 * Body of the skills section; it composes no items.
 */
private fun FormScope.skillsNoOpSection() {
}

@Composable
private fun RowScope.WrapUpSwitch(state: SettingsUiState, presenter: SettingsPresenter) {
    // The checked value is read from the UI state, and each change is handed to the presenter.
    Switch(
        checked = state.wrapUp,
        onCheckedChange = presenter::setWrapUp,
        label = SettingsStrings.WRAP_UP,
        modifier = Modifier.testTag("settings-wrap-up"),
        element = ElementId.TOGGLE_WRAP_UP,
    )
}
