package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.AgentScope
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextInput

/** Agent editor sheet: name, command, model, scope, trigger, enabled, save/delete. */
@Composable
private fun AgentEditor(
    presenter: AgentsPresenter,
    form: AgentForm,
    saving: Boolean,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Model options come from collected presenter state, so the picker updates when the model list
    // changes, separately from the form passed in.
    val state by presenter.state.collectAsState()
    // Index 0 of the model picker is the default model; real options start at 1.
    val models = state.models.map { it.label }
    // indexOfFirst gives -1 when no model matches, so the +1 turns an unset or unknown choice into
    // 0, the default entry. A match on the first model gives 1.
    val selected = state.models.indexOfFirst { it.choice == form.choice } + 1
    // Labels, selectedIndex, onSelect and trackedValues all index this same list, so entry order
    // decides picker positions.
    val scopes = AgentScope.entries
    RevealModal(
        title = AgentsStrings.editorTitle(form.editing),
        onDismiss = onCancel,
        maxHeight = AparteSize.modalMaxHeight * 0.8f,
        verticalArrangement = Arrangement.spacedBy(AparteSpacing.lg),
        footer = {
            AparteButton(
                text = AparteStrings.SAVE,
                onClick = onSave,
                style = AparteButtonStyle.Primary,
                enabled = !saving,
                loading = saving,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-save"),
            )
            if (form.canDelete) {
                // Forms that can be deleted also get a delete button, placed last below cancel.
                // Other forms show only save and cancel.
                AparteButton(
                    text = AparteStrings.CANCEL,
                    onClick = onCancel,
                    style = AparteButtonStyle.Secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
                AparteButton(
                    text = AparteStrings.AGENT_DELETE,
                    onClick = onDelete,
                    style = AparteButtonStyle.Destructive,
                    modifier = Modifier.fillMaxWidth().testTag("settings-agent-delete"),
                )
            } else {
                AparteButton(
                    text = AparteStrings.CANCEL,
                    onClick = onCancel,
                    style = AparteButtonStyle.Secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    ) {
        FormRow(AparteIcons.GraduationCap, AgentsStrings.NAME) {
            // Every edit sends a copy of the whole form to the presenter rather than changing
            // local state, so the shown values only move when the caller passes a new form back.
            TextInput(
                value = form.name,
                onValueChange = { presenter.change(form.copy(name = it)) },
                onFocus = presenter::onFieldFocus,
                onBlur = presenter::onFieldBlur,
                placeholder = AgentsStrings.NAME_PLACEHOLDER,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-name"),
            )
        }
        FormRow(AparteIcons.Flame, AgentsStrings.COMMAND) {
            TextInput(
                value = form.command,
                onValueChange = { presenter.change(form.copy(command = it)) },
                onFocus = presenter::onFieldFocus,
                onBlur = presenter::onFieldBlur,
                label = AgentsStrings.COMMAND,
                placeholder = AgentsStrings.COMMAND_PLACEHOLDER,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-command"),
            )
        }
        FormRow(AparteIcons.Sparkles, AgentsStrings.MODEL) {
            // This is the reverse of the mapping above: index 0 looks up getOrNull(-1) and stores
            // a null choice, and index n stores the choice of state.models[n - 1].
            GroupedPicker(
                label = AgentsStrings.MODEL,
                options = models,
                selectedIndex = selected,
                onSelect = { index ->
                    presenter.change(form.copy(choice = state.models.getOrNull(index - 1)?.choice))
                },
                testId = ElementId.CHOOSE_AGENT_MODEL,
                trackedValues = state.models.trackedValues(defaultValue = "default"),
            )
        }
        FormRow(AparteIcons.MapPin, AgentsStrings.SCOPE) {
            PopupPicker(
                label = AgentsStrings.SCOPE,
                options = scopes.map(AgentsStrings::scope),
                selectedIndex = scopes.indexOf(form.scope),
                onSelect = { presenter.change(form.copy(scope = scopes[it])) },
                testId = ElementId.CHOOSE_AGENT_SCOPE,
                trackedValues = scopes.map { SettingValues.of(it) },
            )
        }
        FormRow(AparteIcons.MessageSquare, AgentsStrings.TRIGGER) {
            // The trigger text is capped at 500 characters in the input itself.
            TextArea(
                value = form.trigger,
                onValueChange = { presenter.change(form.copy(trigger = it)) },
                onFocus = presenter::onFieldFocus,
                onBlur = presenter::onFieldBlur,
                label = AgentsStrings.TRIGGER,
                placeholder = AgentsStrings.TRIGGER_PLACEHOLDER,
                characterLimit = 500,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-trigger"),
            )
        }
        FormRow(AparteIcons.Check, AgentsStrings.ENABLED) {
            AparteSwitch(
                checked = form.enabled,
                onCheckedChange = { presenter.change(form.copy(enabled = it)) },
                testTag = "settings-agent-enabled",
            )
        }
    }
}
