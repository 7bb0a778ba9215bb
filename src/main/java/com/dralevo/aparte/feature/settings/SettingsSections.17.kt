package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.VoiceSummary
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

@Composable
private fun eraseSheetContent(state: DataUiState, presenter: DataPresenter) {
  Heading(SettingsStrings.ERASE_TITLE, Mac.type.headline)
  Label(SettingsStrings.eraseBody(state.meetings), Mac.type.body, color = Mac.colors.secondaryLabel)
  // The cloud-copy option is offered only when a cloud copy exists.
  if (state.cloudCopy) {
    Checkbox(
        checked = state.eraseCloud,
        onCheckedChange = remember(presenter) { presenter::eraseCloudRef },
        label = SettingsStrings.ERASE_CLOUD,
        modifier = Modifier.testTag("settings-erase-cloud"),
        enabled = !state.erasing,
        sonoma26Identifier = ElementId.TOGGLE_ERASE_CLOUD,
    )
  }
  if (state.erasing) Label(SettingsStrings.ERASING, Mac.type.callout, color = Mac.colors.secondaryLabel)
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.Top,
  ) {
    // Cancel is also disabled while erasing, so the sheet cannot close mid-operation.
    PushButton(
        SettingsStrings.CANCEL,
        remember(presenter) { presenter::cancelRef },
        enabled = !state.erasing,
        sonoma26Identifier = ElementId.CANCEL,
    )
    // Erase is the default action and is marked destructive; it is disabled while erasing so a
    // second erase cannot start before the first finishes.
    PushButton(
        SettingsStrings.ERASE_CONFIRM,
        remember(presenter) { presenter::confirmRef },
        isDefault = true,
        destructive = true,
        enabled = !state.erasing,
        sonoma26Identifier = ElementId.ERASE_DATA,
    )
  }
}

/**
 * Takes the State itself and reads value here, so changes recompose this button's scope.
 */
@Composable
private fun RowScope.voiceDeleteButton(
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
  PushButton(
      SettingsStrings.VOICES_DELETE,
      remember(presenter) { presenter::deleteAllRef },
      destructive = true,
      enabled = state.value.profiles.isNotEmpty() && !state.value.busy,
      sonoma26Identifier = ElementId.DELETE_ALL_VOICES,
  )
}

@Composable
private fun RowScope.voiceProfileActions(
    presenter: VoiceProfilesPresenter,
    profile: VoiceSummary,
    state: State<VoiceProfilesUiState>,
) {
  // Rename and delete actions for a single profile row.
  PushButton(
      SettingsStrings.VOICE_RENAME,
      remember(presenter, profile) { { presenter.startRename(profile) } },
      enabled = !state.value.busy,
      sonoma26Identifier = ElementId.RENAME_VOICE,
  )
  PushButton(
      SettingsStrings.VOICE_DELETE,
      remember(presenter, profile) { { presenter.startDelete(profile) } },
      destructive = true,
      enabled = !state.value.busy,
      sonoma26Identifier = ElementId.DELETE_VOICE,
  )
}

@Composable
private fun voiceErrorText(error: String) {
  StatusText(kind = StatusKind.ERROR, text = error)
}
