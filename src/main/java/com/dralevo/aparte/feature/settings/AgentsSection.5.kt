package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import kotlin.enums.EnumEntries

/**
 * The agent editor page: the title, the back / save / delete callbacks and the form content,
 * laid out by [EditorPage].
 */
@Composable
private fun editorBody(
    form: AgentForm,
    presenter: AgentsPresenter,
    modifier: Modifier,
    state: State<AgentsUiState>,
    focus: FocusRequester,
    models: List<LanguageModelProvider>,
    selected: Int,
    scopes: EnumEntries<KnowledgeScope>,
    onProviders: () -> Unit,
) {
    val id = form.id
    val s = editorState(state)
    // The title is built from the form id and the original agent's name; when s.original is null,
    // null is passed as the name.
    val title = AgentsStrings.title(id, s.original?.name)
    val discarding = editorState(state).discarding

    // Keyed on the presenter: each callback is a reference to this presenter, so it is only
    // recreated when the presenter changes.
    val onBack = remember(presenter) { presenter::onBack }
    val onSave = remember(presenter) { presenter::onSave }
    val onDeleteRequest = remember(presenter) { presenter::onDeleteRequest }

    EditorPage(
        title = title,
        discarding = discarding,
        onBack = onBack,
        onSave = onSave,
        onDelete = onDeleteRequest,
        modifier = modifier.testTag("settings-agent-edit"),
    ) {
        // The whole State holder is passed on rather than its current value.
        editorContent(form, presenter, focus, models, selected, state, scopes, onProviders)
    }
}

/** Content of the delete confirmation sheet: title, body, any error, and the cancel / confirm buttons. */
@Composable
private fun deleteSheetContent(title: String, state: AgentsUiState, presenter: AgentsPresenter) {
    Heading(title = title, style = Mac.type.headline)
    Label(
        text = AgentsStrings.DELETE_BODY,
        style = Mac.type.body,
    )
    // The error line appears only when state.error is non-null; otherwise the sheet shows just the
    // heading, body and buttons.
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Remembered per presenter like the editor callbacks, so the button keeps the same
        // reference across recompositions.
        val dismiss = remember(presenter) { presenter::onDeleteDismiss }
        // Both buttons are disabled while state.busy is set, so neither cancel nor a repeated
        // confirm can fire until busy clears.
        PushButton(AgentsStrings.CANCEL, dismiss, enabled = !state.busy, identity = ElementId.CANCEL)
        // The confirming action is marked destructive.
        val delete = remember(presenter) { presenter::onDeleteConfirm }
        PushButton(
            label = AgentsStrings.DELETE_CONFIRM,
            onClick = delete,
            destructive = true,
            enabled = !state.busy,
            identity = ElementId.DELETE_AGENT,
        )
    }
}
