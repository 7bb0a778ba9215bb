package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Switch

/**
 * Each point gets its own item, and recognizeVoices decides which points are listed.
 */
private fun FormScope.privacyPointItems(recognizeVoices: Boolean) {
    SettingsStrings.privacyPoints(recognizeVoices).forEach { point ->
        item {
            FormContent {
                Label(point, style = Mac.type.body)
            }
        }
    }
}

/**
 * This is a label-only row, with empty content and no switch.
 */
private fun FormScope.usageRow() {
    row(
        SettingsStrings.USAGE,
        content = {},
    )
}

private fun FormScope.usageSwitchRow(
    usage: Boolean,
    presenter: DataPresenter,
) {
    row(SettingsStrings.USAGE, content = {
        val onUsageChange =
            remember(presenter) { presenter::setUsage }
        Switch(
            checked = usage,
            onCheckedChange = onUsageChange,
            label = SettingsStrings.USAGE,
            modifier = Modifier.testTag("settings-usage"),
        )
    })
}

private fun FormScope.dataRows(
    state: DataUiState,
    presenter: DataPresenter,
) {
    row(state.path, content = {
        val onRevealDataFolder =
            remember(presenter) { presenter::revealDataFolder }
        PushButton(
            SettingsStrings.REVEAL,
            onRevealDataFolder,
            elementId = ElementId.REVEAL_DATA_FOLDER,
        )
    })
    // The database line appears only when its size is known, and it carries the meeting count in
    // the same label.
    state.databaseBytes?.let { database ->
        item {
            FormContent {
                Label(SettingsStrings.database(database, state.meetings), style = Mac.type.body)
            }
        }
    }
    // A null modelsBytes leaves out the speech-files line entirely, with no placeholder.
    state.modelsBytes?.let { models ->
        item {
            FormContent {
                Label(SettingsStrings.speechFiles(models), style = Mac.type.body)
            }
        }
    }
}

/**
 * Button that deletes the cloud copy; disabled while a sync or an erase
 * is in progress.
 */
@Composable
private fun RowScope.deleteCloudRow(
    presenter: DataPresenter,
    state: DataUiState,
) {
    // Remembering the bound reference per presenter keeps one callback instance across
    // recompositions, since each evaluation of presenter::deleteCloudCopy creates a new function
    // object.
    val onDeleteAllCloudCopies =
        remember(presenter) { presenter::deleteCloudCopy }
    PushButton(
        SettingsStrings.DELETE_CLOUD_BUTTON,
        onDeleteAllCloudCopies,
        primary = true,
        enabled = !state.syncBusy && !state.erasing,
        elementId = ElementId.DELETE_CLOUD_COPY,
    )
}
