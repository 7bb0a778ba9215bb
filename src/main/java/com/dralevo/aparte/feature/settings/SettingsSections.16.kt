package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

// Content of the delete-cloud confirmation sheet: heading, body text, busy notice and the
// cancel and confirm buttons.
@Composable
private fun DeleteCloudSheetContent(
    state: DataUiState,
    presenter: DataPresenter,
) {
    Heading(SettingsStrings.DELETE_CLOUD_TITLE, typography = Mac.type.headline)
    Label(SettingsStrings.DELETE_CLOUD_BODY, typography = Mac.type.body, color = Mac.colors.secondaryLabel)
    // While syncBusy is set, this notice shows and both buttons below are disabled, so a second
    // delete cannot start and cancel cannot be pressed mid-delete.
    if (state.syncBusy) {
        Label(SettingsStrings.DELETING_CLOUD, typography = Mac.type.callout, color = Mac.colors.secondaryLabel)
    }
    // Buttons sit at the right edge, 8dp apart, with cancel left of confirm.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Remembering the method reference keyed on presenter keeps the same callback across
        // recompositions, so PushButton gets a stable lambda until the presenter changes.
        val cancel = remember(presenter) { presenter::cancelDeleteCloudConfirmation }
        PushButton(
            SettingsStrings.CANCEL,
            cancel,
            enabled = !state.syncBusy,
            element = ElementId.CANCEL,
        )
        val deleteCloud = remember(presenter) { presenter::deleteCloudCopy }
        // Both flags on: the confirm button is the destructive, default action.
        PushButton(
            SettingsStrings.DELETE_CLOUD_CONFIRM,
            deleteCloud,
            Modifier,
            true,
            true,
            enabled = !state.syncBusy,
            element = ElementId.DELETE_CLOUD_COPY,
        )
    }
}
