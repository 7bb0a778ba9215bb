/*
 * Renders the agents settings screen in three parts: the agent list page, a delete confirmation
 * sheet, and a full-page editor. Each part collects the same presenter state flow. The sheet
 * appears only while `deleting` holds an agent, and the editor only while `editing` holds a form.
 * Every user action goes to a presenter method. Each edit sends a copy of the current `AgentForm`,
 * with one field changed, to `presenter.change`. The validation problems the form carries come
 * back and are shown under the field they concern. Most action buttons are disabled while the
 * state is busy.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.storage.AgentScope
import com.dralevo.aparte.core.storage.StoredAgent
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import kotlin.enums.EnumEntries

/** Width of the editor's field column, beside the instructions. */
private val FieldsWidth = 280.dp

/** The Agents settings page: the list of agents with their switches, edit and delete. */
@Composable
fun AgentsSection(presenter: AgentsPresenter, onProviders: () -> Unit) {
    // The presenter's state flow is collected here, and each new value recomposes whatever reads
    // `state.value`.
    val state = presenter.state.collectAsState()
    val c = Mac.colors
    SectionPage("settings-agents") {
        // The page column's receiver is passed along as the scope, so the content can live in a
        // plain helper function.
        sectionPageContent(state, c, presenter, onProviders, this)
    }
}

/** The delete confirmation, shown while an agent is being deleted. */
@Composable
fun AgentSheets(presenter: AgentsPresenter) {
    val state = presenter.state.collectAsState()
    // While `deleting` is null nothing is drawn. The `State` itself is passed down, not its value,
    // so the read happens inside the sheet.
    state.value.deleting?.let { agent -> Scrim { AgentDeleteSheetContent(agent, presenter, state) } }
}

/**
 * The full-page editor for the agent being created or edited; shows nothing while no form is open.
 */
@Composable
fun AgentEditor(
    presenter: AgentsPresenter,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = presenter.state.collectAsState()
    // Returns early while no form is open, so the editor draws nothing.
    val form = state.value.editing ?: return
    // Remembered so the same requester lives across recompositions; it is handed to the name
    // input.
    val focus = remember { FocusRequester() }
    // Index 0 of the model picker is the default model; real options start at 1.
    val models = state.value.models
    // Example: with models [A, B, C] and `form.model` equal to B's choice, `indexOfFirst` gives 1,
    // so `selected` is 2. If the form's model matches none of them, for instance when it is null,
    // `indexOfFirst` gives -1 and `selected` becomes 0, the default entry.
    val selected = models.indexOfFirst { it.choice == form.model } + 1
    TrackedScreen(ScreenId.SETTINGS_AGENT_EDITOR, form.id) {
        // `AgentScope.entries` is passed as one ordered list, and the scope picker relies on that
        // order to map indexes to scopes in both directions.
        editorBody(form, presenter, modifier, state, focus, models, selected, AgentScope.entries, onProviders)
    }
}

// Builds the agents section page: an optional no-provider notice, then the
// agent list with a toggle and edit/delete buttons per agent.
@Composable
private fun sectionPageContent(
    state: State<AgentsUiState>,
    palette: MacPalette,
    presenter: AgentsPresenter,
    onProviders: () -> Unit,
    scope: ColumnScope,
) {
    // An empty model list shows a notice with a button to the providers page. The agent list below
    // is still drawn.
    if (state.value.models.isEmpty()) {
        FormSection(
            footer = AgentsStrings.NO_PROVIDER,
            actions = { noProvidersSection(onProviders) },
        ) {
            noProvidersForm(this)
        }
    }

    // The New button is disabled while the presenter is busy.
    FormSection(
        footer = AgentsStrings.INTRO,
        actions = {
            PushButton(
                text = AgentsStrings.NEW,
                onClick = { presenter.startNew() },
                enabled = !state.value.busy,
                element = ElementId.NEW_AGENT,
            )
        },
    ) {
        // When there are no agents, a single placeholder label stands in for the rows.
        if (state.value.agents.isEmpty()) {
            item {
                FormContent {
                    Label(
                        text = AgentsStrings.NONE,
                        style = Mac.type.body,
                        color = palette.secondaryLabel,
                    )
                }
            }
        }

        // One row per summary. The row's detail combines the agent's description, the summary's
        // model and the automatic flag.
        state.value.agents.forEach { summary ->
            val agent = summary.agent
            row(
                agent.name,
                detail = AgentsStrings.detail(agent.description, summary.model, agent.automatic),
                modifier = Modifier.testTag("settings-agent"),
                control = {
                    Switch(
                        checked = agent.enabled,
                        onCheckedChange = { presenter.setEnabled(agent, it) },
                        label = AgentsStrings.ENABLED,
                        element = ElementId.TOGGLE_AGENT,
                    )
                    PushButton(
                        text = AgentsStrings.EDIT,
                        onClick = { presenter.startEdit(agent) },
                        enabled = !state.value.busy,
                        element = ElementId.EDIT_AGENT,
                    )
                    PushButton(
                        text = AgentsStrings.DELETE,
                        onClick = { presenter.startDelete(agent) },
                        destructive = true,
                        enabled = !state.value.busy,
                        element = ElementId.DELETE_AGENT,
                    )
                },
            )
        }
    }
}

/**
 * The notice's only action, which navigates through the caller's `onProviders` callback.
 */
@Composable
private fun RowScope.noProvidersSection(onProviders: () -> Unit) {
    PushButton(
        text = SettingsStrings.GO_TO_PROVIDERS,
        onClick = onProviders,
        element = ElementId.GO_TO_PROVIDERS,
    )
}

/**
 * Adds one item with no content, so that the notice section has a body; its text is carried by the
 * section footer.
 */
private fun noProvidersForm(form: FormScope) {
    with(form) { item { Unit } }
}

// A labelled form field that lists the problems of its value which are currently shown.
@Composable
private fun Field(
    label: String, problems: Set<AgentProblem> = emptySet(), shown: Set<AgentProblem> = emptySet(),
    modifier: Modifier = Modifier, content: @Composable () -> Unit,
) {
    // Stacks the label, the input, and then the error lines for this field.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(label, style = Mac.type.subheadline, color = Mac.colors.secondaryLabel)
        content()
        // Only problems found in both sets are listed. Example: with problems {NAME_EMPTY,
        // COMMAND_TAKEN} and shown {NAME_EMPTY, NAME_TOO_LONG}, the name field shows only
        // NAME_EMPTY; COMMAND_TAKEN appears under the command field instead.
        problems.filter { it in shown }.forEach {
            StatusText(StatusKind.ERROR, AgentsStrings.problem(it), style = Mac.type.caption)
        }
    }
}

@Composable
private fun AgentDeleteSheet(agent: StoredAgent, state: AgentsUiState, presenter: AgentsPresenter) {
    // The same title serves as both the sheet's title and its heading.
    val title = AgentsStrings.deleteTitle(agent.name)
    // Dismissing the sheet calls `presenter.cancel`, the same as its Cancel button.
    Sheet(title = title, onDismiss = presenter::cancel, modifier = Modifier.testTag("settings-agent-delete")) {
        deleteSheetContent(title, state, presenter)
    }
}

// The state is read inside the sheet content so that only the sheet recomposes on change.
@Composable
private fun AgentDeleteSheetContent(
    agent: StoredAgent,
    presenter: AgentsPresenter,
    state: State<AgentsUiState>,
) {
    // Wraps the sheet in tracking under the delete element id.
    TrackedSheet(ElementId.DELETE_AGENT) {
        AgentDeleteSheet(agent, state.value, presenter)
    }
}

// The name is capped at 61 characters as it is typed.
@Composable
private fun AgentNameInput(
    form: AgentForm,
    presenter: AgentsPresenter,
    focus: FocusRequester,
) {
    // Each keystroke sends a full form copy. `take(61)` also trims pasted text, so a 70-character
    // paste keeps only its first 61 characters.
    TextInput(
        form.name,
        { presenter.change(form.copy(name = it.take(61))) },
        presenter::save,
        presenter::cancel,
        Modifier.fillMaxWidth().testTag("settings-agent-name"),
        focus,
        AgentsStrings.NAME,
    )
}

// The description is capped at 200 characters as it is typed.
@Composable
private fun AgentDescriptionInput(
    form: AgentForm,
    presenter: AgentsPresenter,
) {
    // Same pattern as the name input, trimmed at 200 characters. Submitting saves and cancelling
    // closes the editor through the presenter.
    TextInput(
        value = form.description,
        onValueChange = { presenter.change(form.copy(description = it.take(200))) },
        onSubmit = presenter::save,
        onCancel = presenter::cancel,
        modifier = Modifier.fillMaxWidth(),
        description = AgentsStrings.DESCRIPTION,
    )
}

// The prompt is taken as typed, without a length cap.
private fun promptChange(presenter: AgentsPresenter, form: AgentForm): (String) -> Unit =
    { presenter.change(form.copy(instructions = it)) }

/**
 * The agent editor page: the title, the cancel / keep / discard callbacks and the form content,
 * laid out by [EditorPage].
 */
@Composable
private fun editorBody(
    form: AgentForm,
    presenter: AgentsPresenter,
    modifier: Modifier,
    state: State<AgentsUiState>,
    focus: FocusRequester,
    models: List<ModelOption>,
    selected: Int,
    scopes: EnumEntries<AgentScope>,
    onProviders: () -> Unit,
) {
    val id = form.id
    val s = state.value
    // The title is built from the form's id and the original agent's name, which is null when the
    // state holds no original.
    val title = AgentsStrings.title(id, s.original?.name)
    // The discarding flag goes to `EditorPage` together with the keep and discard callbacks.
    val discarding = state.value.discarding

    // Keyed on the presenter: each callback is a reference to this presenter, so it is only
    // recreated when the presenter changes.
    val onCancel = remember(presenter) { presenter::cancel }
    val onKeep = remember(presenter) { presenter::keepEditing }
    val onDiscard = remember(presenter) { presenter::discard }

    // `EditorPage` lays out its content with a column receiver, which `AgentEditorPage` needs for
    // its weighted row.
    EditorPage(
        title = title,
        discarding = discarding,
        onCancel = onCancel,
        onKeep = onKeep,
        onDiscard = onDiscard,
        modifier = modifier.testTag("settings-agent-edit"),
    ) {
        AgentEditorPage(form, state, presenter, focus, models, selected, scopes, onProviders)
    }
}

/** Content of the delete confirmation sheet: title, body, any error, and the cancel / confirm buttons. */
@Composable
private fun deleteSheetContent(title: String, state: AgentsUiState, presenter: AgentsPresenter) {
    Heading(text = title, style = Mac.type.headline)
    Label(
        text = AgentsStrings.DELETE_BODY,
        style = Mac.type.body,
    )
    // Any error from the state is shown between the body and the buttons.
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Both buttons are disabled while busy, so neither can be pressed again while a delete is
        // running.
        val dismiss = remember(presenter) { presenter::cancel }
        PushButton(AgentsStrings.CANCEL, dismiss, enabled = !state.busy, element = ElementId.CANCEL)
        // The confirming action is marked destructive.
        val delete = remember(presenter) { presenter::delete }
        PushButton(
            text = AgentsStrings.DELETE_CONFIRM,
            onClick = delete,
            destructive = true,
            enabled = !state.busy,
            element = ElementId.DELETE_AGENT,
        )
    }
}

/**
 * Builds the editor content as a row of fields beside the instructions, followed by the shared
 * error line and the Cancel and Save buttons.
 */
@Composable
private fun ColumnScope.AgentEditorPage(
    form: AgentForm,
    stateDelegate: State<AgentsUiState>,
    presenter: AgentsPresenter,
    focus: FocusRequester,
    models: List<ModelOption>,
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
        // This column keeps a fixed width and scrolls on its own. `fillMaxHeight` lets it use the
        // row's full height before scrolling starts.
        Column(
            modifier = Modifier.width(FieldsWidth).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The name field lists only name problems; every other kind is shown by its own field.
            Field(AgentsStrings.NAME, problems = form.problems, shown = setOf(AgentProblem.NAME_EMPTY, AgentProblem.NAME_TOO_LONG)) {
                AgentNameInput(form, presenter, focus)
            }
            // The description field has no problems listed, because none is passed.
            Field(AgentsStrings.DESCRIPTION) { AgentDescriptionInput(form, presenter) }
            Field(AgentsStrings.COMMAND, problems = form.problems, shown = setOf(AgentProblem.COMMAND_INVALID, AgentProblem.COMMAND_TAKEN)) {
                commandFieldContent(form, presenter)
            }
            // The model field shows no problems.
            Field(AgentsStrings.MODEL) {
                modelFieldContent(models, selected, presenter, form)
            }
            Field(AgentsStrings.SCOPE) {
                scopeFieldContent(scopes, form, presenter)
            }
            // The trigger field shows only the empty and too-long trigger problems.
            Field(AgentsStrings.TRIGGER, problems = form.problems, shown = setOf(AgentProblem.TRIGGER_EMPTY, AgentProblem.TRIGGER_TOO_LONG)) {
                triggerFieldContent(form, presenter)
            }

            // The automatic switch with its explanation below it.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Label(AgentsStrings.AUTOMATIC, style = Mac.type.body, modifier = Modifier.weight(1f))
                    // The lambda is keyed on `form` as well as the presenter. If it were not, a
                    // stale form would be copied and earlier edits would be lost when the switch
                    // is flipped.
                    Switch(
                        checked = form.automatic,
                        onCheckedChange = remember(presenter, form) { { presenter.change(form.copy(automatic = it)) } },
                        label = AgentsStrings.AUTOMATIC,
                        modifier = Modifier.testTag("settings-agent-automatic"),
                        element = ElementId.TOGGLE_AGENT_AUTOMATIC,
                    )
                }
                Label(AgentsStrings.AUTOMATIC_DETAIL, style = Mac.type.caption, color = Mac.colors.secondaryLabel)
            }
        }

        // The instructions take the remaining width.
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Label(AgentsStrings.INSTRUCTIONS, style = Mac.type.subheadline, color = Mac.colors.secondaryLabel)
            // The instructions have no `Field` wrapper, so their label and errors are laid out by
            // hand. The 8000-character limit is passed to the editor, while `promptChange` itself
            // does not trim.
            AssistedEditor(
                text = form.instructions,
                onChange = remember(presenter, form) { promptChange(presenter, form) },
                onSave = remember(presenter) { presenter::save },
                onCancel = remember(presenter) { presenter::cancel },
                assist = presenter.assist,
                maxLength = 8000,
                modifier = Modifier.weight(1f),
                fieldTag = "settings-agent-instructions",
                placeholder = AgentsStrings.INSTRUCTIONS_PLACEHOLDER,
                description = AgentsStrings.INSTRUCTIONS,
                onProviders = remember(presenter, onProviders) {
                    {
                        // The editor is cancelled first, so leaving for the providers page goes
                        // through the usual cancel path.
                        presenter.cancel()
                        // Navigation happens only once cancel has actually closed the form. If
                        // `editing` is still non-null afterwards, the editor stays where it is.
                        if (presenter.state.value.editing == null) onProviders()
                    }
                },
            )
            // Picks out the instruction problems by hand. Example: problems {NAME_EMPTY,
            // PRIVATE_DATA} show only PRIVATE_DATA here, and NAME_EMPTY under the name field.
            form.problems.filter {
                it == AgentProblem.INSTRUCTIONS_EMPTY || it == AgentProblem.INSTRUCTIONS_TOO_LONG || it == AgentProblem.PRIVATE_DATA
            }.forEach { StatusText(StatusKind.ERROR, AgentsStrings.problem(it), style = Mac.type.caption) }

            // Offered only when the agent can be opened outside.
            if (stateDelegate.value.canOpenOutside) {
                // The callback is remembered per presenter, so the button keeps the same reference
                // across recompositions.
                OpenOutsideButton(remember(presenter) { presenter::openOutside })
            }
            // `OutsideStatus` receives the outside state even when the open button is hidden.
            OutsideStatus(stateDelegate.value.outside)
        }
    }
    // The general error from the state sits below the whole row, above the buttons.
    stateDelegate.value.error?.let { StatusText(StatusKind.ERROR, text = it) }

    // Cancel and Save are right-aligned and disabled while busy, with Save marked prominent.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(
            AgentsStrings.CANCEL,
            onClick = remember(presenter) { presenter::cancel },
            enabled = !stateDelegate.value.busy,
            element = ElementId.CANCEL,
        )
        PushButton(
            AgentsStrings.SAVE,
            onClick = remember(presenter) { presenter::save },
            prominent = true,
            enabled = !stateDelegate.value.busy,
            element = ElementId.SAVE_AGENT,
        )
    }
}

// The command, model, scope and trigger fields of the editor.

@Composable
private fun commandFieldContent(form: AgentForm, presenter: AgentsPresenter) {
            // Unlike the name, the command is not trimmed here. Its invalid and taken problems are
            // shown by the enclosing `Field`.
            TextInput(
                value = form.command,
                onValueChange = { presenter.change(form.copy(command = it)) },
                onSubmit = presenter::save,
                onCancel = presenter::cancel,
                description = AgentsStrings.COMMAND,
                placeholder = AgentsStrings.COMMAND_PLACEHOLDER,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-command"),
            )
}

@Composable
private fun modelFieldContent(models: List<ModelOption>, selected: Int, presenter: AgentsPresenter, form: AgentForm) {
            // Picker index 0 is the default entry. Selecting it gives `getOrNull(-1)`, which is
            // null, so the form's model becomes null. Example: index 2 stores `models[1].choice`.
            GroupedPicker(
                label = AgentsStrings.MODEL,
                options = models.picks(AgentsStrings.DEFAULT_MODEL),
                selected = selected,
                onSelect = { index ->
                    presenter.change(form.copy(model = models.getOrNull(index - 1)?.choice))
                },
                element = ElementId.CHOOSE_AGENT_MODEL,
                values = models.trackedValues("default"),
            )
}

@Composable
private fun scopeFieldContent(scopes: EnumEntries<AgentScope>, form: AgentForm, presenter: AgentsPresenter) {
            // The options, the selected index and `onSelect` all index the same `scopes` list, so
            // picking index i always stores `scopes[i]`.
            PopupPicker(
                label = AgentsStrings.SCOPE,
                options = scopes.map(AgentsStrings::scope),
                selected = scopes.indexOf(form.scope),
                onSelect = { presenter.change(form.copy(scope = scopes[it])) },
                element = ElementId.CHOOSE_AGENT_SCOPE,
                values = scopes.map { SettingValues.of(it) },
            )
}

@Composable
private fun triggerFieldContent(form: AgentForm, presenter: AgentsPresenter) {
            // The 500-character limit is handed to `TextArea`; no trimming is applied in this
            // callback.
            TextArea(
                value = form.trigger,
                onValueChange = { presenter.change(form.copy(trigger = it)) },
                onSubmit = presenter::save,
                onCancel = presenter::cancel,
                maxLength = 500,
                description = AgentsStrings.TRIGGER,
                placeholder = AgentsStrings.TRIGGER_PLACEHOLDER,
                modifier = Modifier.fillMaxWidth().testTag("settings-agent-trigger"),
            )
}
