package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Switch

// Members used here that are declared elsewhere in the file:
//   private fun Skills(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Names(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Fixes(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Models(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun ProviderRowItem(row: ProviderRow, onConnect: (ProviderSlot) -> Unit, onRemove: ((Long) -> Unit)?, balance: Boolean)
//   private fun SkillsEmptyRow(presenter: SettingsPresenter, rowScope: RowScope)
//   private fun SkillsEmptyForm(formScope: FormScope)
//   private fun SkillsWrapUpRow(state: SettingsUiState, presenter: SettingsPresenter, rowScope: RowScope)
@Composable
private fun SkillsContent(state: SettingsUiState, presenter: SettingsPresenter, sectionPage: ColumnScope) {
    // With no models the pickers would offer only the default entry, so an empty row and form take
    // their place.
    if (state.models.isEmpty()) {
        FormSection(
            detail = SettingsStrings.NO_SKILL_MODELS,
            row = { SkillsEmptyRow(presenter, this) },
            onForm = remember { { SkillsEmptyForm(this) } },
        )
    } else {
        Models(state, presenter)
        Names(state, presenter)
        Fixes(state, presenter)
    }
    // The wrap-up section shows whether or not models exist; the form lambda is keyed on state and
    // presenter so it picks up the current values.
    FormSection(detail = SettingsStrings.WRAP_UP_DETAIL, onForm = remember(state, presenter) {
        {
            row(SettingsStrings.WRAP_UP) { SkillsWrapUpRow(state, presenter, this) }
        }
    })
}

/** Speaker-name suggestions: the switch and the model choice. */
private fun NamesSection(state: SettingsUiState, presenter: SettingsPresenter, formScope: FormScope) {
    formScope.row(title = SettingsStrings.NAMES_SWITCH) {
        val names = state.names
        // Remembered per presenter so Switch gets the same callback on each recomposition.
        val onToggle = remember(presenter) { presenter::setNames }
        Switch(
            checked = names,
            onCheckedChange = onToggle,
            label = SettingsStrings.NAMES_SWITCH,
            modifier = Modifier.testTag("settings-names"),
            id = ElementId.TOGGLE_NAME_SUGGESTIONS,
        )
    }
    formScope.row(title = SettingsStrings.NAMES_MODEL) {
        // Index 0 is the "same as default" entry and model i sits at i + 1. A missing or unknown
        // name gives indexOfFirst = -1, so it lands on 0. Example: models [a, b] with "b" stored
        // gives 1 + 1 = 2.
        val namesModel = state.skillModels["speaker-names"]
        // Choosing index 0 looks up models[-1], which getOrNull turns into null, so the skill's
        // model is cleared.
        GroupedPicker(
            description = SettingsStrings.NAMES_MODEL_DESCRIPTION,
            options = picks(state.models, default = SettingsStrings.SAME_AS_DEFAULT),
            selectedIndex = state.models.indexOfFirst { it.choice == namesModel } + 1,
            onSelect = remember(presenter, state) {
                { index: Int ->
                    presenter.setSkillModel("speaker-names", state.models.getOrNull(index - 1)?.choice)
                }
            },
            modifier = Modifier.testTag("settings-names-model"),
            id = ElementId.CHOOSE_NAMES_MODEL,
            trackedValues = state.models.trackedValues(overrideName = "default"),
        )
    }
}

/** "Fix sentences": the sentence-repair model choice. */
private fun FixesSection(state: SettingsUiState, presenter: SettingsPresenter, formScope: FormScope) {
    formScope.row(title = SettingsStrings.NAMES_MODEL) {
        // Uses the same offset as the names picker: 0 is the default, and model i sits at i + 1.
        val fixModel = state.skillModels["sentence-fix"]
        GroupedPicker(
            description = SettingsStrings.FIX_MODEL_DESCRIPTION,
            options = picks(state.models, default = SettingsStrings.SAME_AS_DEFAULT),
            selectedIndex = state.models.indexOfFirst { it.choice == fixModel } + 1,
            onSelect = remember(presenter, state) {
                { index: Int ->
                    presenter.setSkillModel("sentence-fix", state.models.getOrNull(index - 1)?.choice)
                }
            },
            modifier = Modifier.testTag("settings-fix-model"),
            id = ElementId.CHOOSE_FIX_MODEL,
            trackedValues = state.models.trackedValues(overrideName = "default"),
        )
    }
}

@Composable
private fun ProviderPickerRow(
    row: ProviderRow,
    onConnect: (ProviderSlot) -> Unit,
) = ProviderRowItem(row = row, onConnect = onConnect, onRemove = null)
