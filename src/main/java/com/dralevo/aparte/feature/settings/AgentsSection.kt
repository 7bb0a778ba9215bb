package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.StoredAgent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

// A labelled form field that lists the problems of its value which are currently shown.
@Composable
private fun Field(
    label: String, problems: Set<AgentProblem> = emptySet(), shown: Set<AgentProblem> = emptySet(),
    modifier: Modifier = Modifier, content: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(label, style = Mac.type.subheadline, color = Mac.colors.secondaryLabel)
        content()
        // Only problems also present in shown are rendered, so with the default empty shown set no
        // errors appear even when problems is not empty.
        problems.filter { it in shown }.forEach {
            StatusText(StatusKind.ERROR, AgentsStrings.problem(it), style = Mac.type.caption)
        }
    }
}

@Composable
private fun AgentDeleteSheet(agent: StoredAgent, state: AgentsUiState, presenter: AgentsPresenter) {
    val title = AgentsStrings.deleteTitle(agent.name)
    // Dismissing the sheet and pressing Cancel both go through presenter.cancel.
    Sheet(title = title, onDismiss = presenter::cancel, modifier = Modifier.testTag("settings-agent-delete")) {
        Label(AgentsStrings.deleteMessage(title), style = Mac.type.callout, color = Mac.colors.secondaryLabel)
        // Read into a local so the null check smart-casts to a non-null String.
        val deleteError = state.deleteError
        if (deleteError != null) {
            StatusText(StatusKind.ERROR, deleteError, style = Mac.type.caption)
        }
        FormRow {
            SecondaryButton(label = SettingsStrings.CANCEL, onClick = presenter::cancel)
            Space()
            // While confirmingDelete is true the button is disabled and shows the deleting label,
            // so a second confirm cannot be sent while one is in progress.
            DestructiveButton(
                label = if (state.confirmingDelete) AgentsStrings.DELETING else AgentsStrings.DELETE,
                enabled = !state.confirmingDelete,
                onClick = presenter::confirmDelete,
                modifier = Modifier.testTag("settings-agent-confirm-delete"),
            )
        }
    }
}

/**
 * The RowScope receiver means this button can only be placed inside a row.
 */
@Composable
private fun RowScope.AgentsGoToProviders(onProviders: () -> Unit) {
    PushButton(
        label = SettingsStrings.GO_TO_PROVIDERS,
        onClick = onProviders,
        elementId = ElementId.GO_TO_PROVIDERS,
    )
}
