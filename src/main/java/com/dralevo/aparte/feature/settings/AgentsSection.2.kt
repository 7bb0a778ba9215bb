package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Switch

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
    // The notice appears only when there are no models, and it sits above the agent list rather
    // than replacing it.
    if (agentsUiState(state).models.isEmpty()) {
        FormSection(
            summary = AgentsStrings.NO_PROVIDER,
            row = { noProvidersSection(onProviders) },
        ) {
            // The notice body holds one item that draws nothing; its content sits in the summary
            // and the row button.
            noProvidersForm(this)
        }
    }

    FormSection(
        summary = AgentsStrings.INTRO,
        row = {
            PushButton(
                title = AgentsStrings.NEW,
                onClick = { presenter.new() },
                enabled = !agentsUiState(state).busy,
                element = ElementId.NEW_AGENT,
            )
        },
    ) {
        // The placeholder shows only when the list is empty, so it never appears next to agent
        // rows.
        if (agentsUiState(state).agents.isEmpty()) {
            item {
                FormContent {
                    Label(
                        text = AgentsStrings.NONE,
                        font = Mac.type.body,
                        color = palette.secondaryLabel,
                    )
                }
            }
        }

        // Rows follow list order, and every row has the same "settings-agent" test tag.
        agentsUiState(state).agents.forEach { summary ->
            val agent = summary.agent
            row(
                title = agent.name,
                summary = AgentsStrings.detail(agent.description, summary.model, agent.automatic),
                modifier = Modifier.testTag("settings-agent"),
                content = {
                    Switch(
                        on = agent.enabled,
                        onChange = { presenter.setEnabled(agent, it) },
                        description = AgentsStrings.ENABLED,
                        element = ElementId.TOGGLE_AGENT,
                    )
                    PushButton(
                        title = AgentsStrings.EDIT,
                        onClick = { presenter.startEdit(agent) },
                        enabled = !agentsUiState(state).busy,
                        element = ElementId.EDIT_AGENT,
                    )
                    PushButton(
                        title = AgentsStrings.DELETE,
                        onClick = { presenter.startDelete(agent) },
                        destructive = true,
                        enabled = !agentsUiState(state).busy,
                        element = ElementId.DELETE_AGENT,
                    )
                },
            )
        }
    }
}

@Composable
private fun RowScope.noProvidersSection(onProviders: () -> Unit) {
    PushButton(
        title = AgentsStrings.PROVIDERS,
        onClick = onProviders,
        element = ElementId.OPEN_PROVIDERS,
    )
}

private fun noProvidersForm(form: FormScope) {
    // Adds a single item whose content is `Unit`, so nothing is drawn inside it.
    with(form) { item { Unit } }
}
