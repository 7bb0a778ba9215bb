package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.StoredAgent
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedSheet

// The state is read inside the sheet content so that only the sheet recomposes on change.
@Composable
private fun AgentDeleteSheetContent(
    agent: StoredAgent,
    presenter: AgentsPresenter,
    state: State<AgentsUiState>,
) {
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
    // A pasted or typed value over the cap is cut rather than rejected, so a 70-character paste
    // keeps its first 61 characters. Each change copies the current form, so the other fields stay
    // as they are.
    TextInput(
        form.name,
        { presenter.change(form.copy(name = it.take(61))) },
        presenter::submit,
        presenter::dismiss,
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
    // No focus requester is passed here, unlike the name input, so TextInput's default applies.
    // Text past 200 characters is dropped on each change.
    TextInput(
        value = form.description,
        onValueChange = { presenter.change(form.copy(description = it.take(200))) },
        onDone = presenter::submit,
        onDismiss = presenter::dismiss,
        modifier = Modifier.fillMaxWidth(),
        label = AgentsStrings.DESCRIPTION,
    )
}

// The prompt is taken as typed, without a length cap.
private fun promptChange(presenter: AgentsPresenter, form: AgentForm): (String) -> Unit =
    { presenter.change(form.copy(prompt = it)) }
