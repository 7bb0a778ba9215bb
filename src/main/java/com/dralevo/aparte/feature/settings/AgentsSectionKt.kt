package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import kotlin.enums.EnumEntries

/**
 * Needs ColumnScope so the field row can take the height left over by the error text and the
 * buttons below it.
 */
@Composable
private fun ColumnScope.AgentEditorPage(
    form: AgentForm,
    stateDelegate: State<AgentsUiState>,
    presenter: AgentsPresenter,
    focus: FocusRequester,
    models: List<AssistModel>,
    selected: Int,
    scopes: EnumEntries<AgentScope>,
    onProviders: () -> Unit,
) {
    // Fields on the left, the instructions beside them.
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.width(FieldsWidth).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Field shows only the problems in its set, out of all of form.problems.
            Field(AgentsStrings.NAME, problems = form.problems, shown = setOf(AgentProblem.NAME_EMPTY, AgentProblem.NAME_TOO_LONG)) {
                nameFieldContent(form, presenter, focus)
            }
            // Description, model and scope take no problems, so no errors appear under them.
            Field(AgentsStrings.DESCRIPTION) { descriptionFieldContent(form, presenter) }
            Field(AgentsStrings.COMMAND, problems = form.problems, shown = setOf(AgentProblem.COMMAND_INVALID, AgentProblem.COMMAND_TAKEN)) {
                commandFieldContent(form, presenter)
            }
            Field(AgentsStrings.MODEL) {
                modelFieldContent(models, selected, presenter, form, stateDelegate)
            }
            Field(AgentsStrings.SCOPE) {
                scopeFieldContent(scopes, form, presenter)
            }
            Field(AgentsStrings.TRIGGER, problems = form.problems, shown = setOf(AgentProblem.TRIGGER_EMPTY, AgentProblem.TRIGGER_TOO_LONG)) {
                triggerFieldContent(form, presenter)
            }

            // The automatic switch with its explanation below it.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Label(AgentsStrings.AUTOMATIC, style = Mac.type.body, modifier = Modifier.weight(1f))
                    // The callback captures form.id, so it is remembered per form and rebuilt when
                    // the form changes, rather than dispatching edits for a stale id.
                    Switch(
                        checked = form.automatic,
                        onCheckedChange = remember(presenter, form) { { presenter.dispatch(AgentIntent.EditAutomatic(form.id, it)) } },
                        label = AgentsStrings.AUTOMATIC,
                        modifier = Modifier.testTag("settings-agent-automatic"),
                        elementId = ElementId.TOGGLE_AGENT_AUTOMATIC,
                    )
                }
                Label(AgentsStrings.AUTOMATIC_DETAIL, style = Mac.type.caption, color = Mac.colors.secondaryLabel)
            }
        }

        // The instructions take the remaining width.
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Label(AgentsStrings.INSTRUCTIONS, style = Mac.type.subheadline, color = Mac.colors.secondaryLabel)
            // Like the switch, the edit callback is keyed on the form for its id; the assist
            // callbacks depend only on the presenter.
            AssistedEditor(
                value = form.instructions,
                onValueChange = remember(presenter, form) { { presenter.dispatch(AgentIntent.EditInstructions(form.id, it)) } },
                onAssist = remember(presenter) { presenter::assistInstructions },
                onUndoAssist = remember(presenter) { presenter::undoAssist },
                assist = presenter.assist,
                maxLength = 8000,
                modifier = Modifier.weight(1f),
                testTag = "settings-agent-instructions",
                placeholder = AgentsStrings.INSTRUCTIONS_PLACEHOLDER,
                label = AgentsStrings.INSTRUCTIONS,
                onCancelAssist = remember(presenter, onProviders) {
                    {
                        presenter.cancel()
                        // Cancel runs first so this check sees the state it leaves behind; the
                        // providers screen opens only if no agent is still being edited
                        // afterwards.
                        if (presenter.state.value.editing == null) onProviders()
                    }
                },
            )
            // Only the instruction problems are listed here; name, command and trigger problems
            // appear under their own fields, so each problem shows in exactly one place.
            form.problems.filter {
                it == AgentProblem.INSTRUCTIONS_EMPTY || it == AgentProblem.INSTRUCTIONS_TOO_LONG || it == AgentProblem.PRIVATE_DATA
            }.forEach { StatusText(StatusKind.ERROR, AgentsStrings.problem(it), style = Mac.type.caption) }

            // Offered only when the agent can be opened outside.
            if (editorState(stateDelegate).canOpenOutside) {
                OpenOutsideButton(remember(presenter) { presenter::openOutside })
            }
            // Shown whether or not the open-outside button is offered.
            OutsideStatus(editorState(stateDelegate).outside)
        }
    }
    // Spans the whole page width, below both columns.
    editorState(stateDelegate).error?.let { StatusText(StatusKind.ERROR, text = it) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons are disabled while the editor is busy, so a save and a cancel cannot
        // overlap.
        PushButton(
            AgentsStrings.CANCEL,
            onClick = remember(presenter) { presenter::cancel },
            enabled = !editorState(stateDelegate).busy,
            elementId = ElementId.CANCEL,
        )
        // Default, so it takes the primary action.
        PushButton(
            AgentsStrings.SAVE,
            onClick = remember(presenter) { presenter::save },
            default = true,
            enabled = !editorState(stateDelegate).busy,
            elementId = ElementId.SAVE_AGENT,
        )
    }
}
