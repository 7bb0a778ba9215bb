package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralevo.aparte.ai.skills.Skill
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * The model picker for one skill. Index 0 is the "same as default" entry, so the
 * position of the chosen model is shifted by one (no match lands on 0).
 */
@Composable
private fun RowScope.skillModelRow(
    state: SettingsUiState,
    skill: Skill,
    presenter: SettingsPresenter,
) {
    val label = SettingsStrings.skillModel(skill.name)
    val choice = state.skillModels[skill.id]
    val options = picks(state.models, SettingsStrings.SAME_AS_DEFAULT)
    // A chosen model at position 2 of state.models is selected as 3. A choice with no match in the
    // list gives -1 + 1 = 0, the default entry.
    val selected = state.models.indexOfFirst { it.choice == choice } + 1
    // Keyed on state so the callback reads the same models list the options were built from. An
    // older list could map the picked index to a different model.
    val onSkillPick: (Int) -> Unit = remember(state, skill, presenter) {
        { index -> presenter.onSkillModelPicked(skill, state.models, index) }
    }
    GroupedPicker(
        label = label,
        options = options,
        selected = selected,
        onSelect = onSkillPick,
        trackId = ElementId.CHOOSE_SKILL_MODEL,
        trackValues = trackedValues(state.models, tag = "default"),
    )
}

/**
 * The Models section: a row for the default model, then one row per skill.
 */
private fun FormScope.modelsSection(
    skills: List<Skill>,
    state: SettingsUiState,
    presenter: SettingsPresenter,
) {
    row(SettingsStrings.DEFAULT_MODEL) { defaultModelRow(state, presenter) }
    for (skill in skills) {
        row(skill.name) { skillModelRow(state, skill, presenter) }
    }
}

/**
 * The connect sheet's cancel and accept buttons. Accept is enabled only once the
 * connection has been tested and no save is in progress.
 */
@Composable
private fun RowScope.connectSheetButtons(
    presenter: SettingsPresenter,
    draft: ConnectionDraft,
) {
    PushButton(
        label = SettingsStrings.CANCEL,
        onClick = remember(presenter) { presenter::connectSheetCancelAction },
        trackId = ElementId.CANCEL,
    )
    PushButton(
        label = SettingsStrings.ACCEPT,
        onClick = remember(presenter) { presenter::connectSheetAcceptAction },
        primary = true,
        enabled = draft.tested && !draft.saving,
        trackId = ElementId.ACCEPT_PROVIDER,
    )
}
