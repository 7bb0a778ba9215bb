/*
 * Builds the recorder's modal sheets in Compose. RecorderOverlays shows at most one sheet chosen
 * from the UI state. A problem is turned by problemContent into a title, a body and an optional
 * settings pane, and RecorderProblemSheet wraps the resulting ProblemSheetContent in a
 * TrackedScreen. Every button hands its tap straight to RecorderPresenter, and no state is kept
 * here.
 */
package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.session.SettingsPane
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedScreen

/**
 * A failed start, a denied permission or missing models, shown as a tracked sheet
 * whose content is built by [ProblemSheetContent].
 */
@Composable
fun RecorderProblemSheet(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
    modifier: Modifier = Modifier,
) {
    // Destructuring follows ProblemContent's constructor order, so the three values arrive as
    // title, body, pane.
    val (title, body, pane) = problemContent(problem)
    // Every problem kind is reported under the same PROBLEM screen and told apart by its key in
    // the "case" parameter.
    TrackedScreen(ScreenId.PROBLEM, params = mapOf("case" to problem.key)) {
        ProblemSheetContent(
            problem = problem,
            presenter = presenter,
            modifier = modifier,
            title = title,
            body = body,
            pane = pane,
        )
    }
}

/**
 * The title, body, and (where one exists) the settings pane a button should open
 * for each problem.
 */
private fun problemContent(problem: RecorderProblem): ProblemContent =
    when (problem) {
        is RecorderProblem.PermissionDenied ->
            ProblemContent(
                title = RecorderStrings.PERMISSION_TITLE,
                body = RecorderStrings.PERMISSION_BODY(problem.permission),
                pane = SettingsPane.forPermission(problem.permission),
            )
        is RecorderProblem.Failed ->
            ProblemContent(
                title = RecorderStrings.FAILED_TITLE,
                body = RecorderStrings.FAILED_BODY,
                pane = null,
            )
        is RecorderProblem.ModelsMissing ->
            ProblemContent(
                title = RecorderStrings.MODELS_TITLE,
                body = RecorderStrings.modelsBody(problem.missing.size),
                pane = null,
            )
    }

/**
 * Being a data class supplies the component functions used by the destructuring in
 * RecorderProblemSheet, and title and body are both String, so swapping their order here would
 * silently swap them on screen without a compile error.
 */
private data class ProblemContent(
    val title: String,
    val body: String,
    val pane: SettingsPane?,
)

/**
 * The body of [RecorderProblemSheet]. The permission and settings buttons appear
 * only when a settings pane is known. For [RecorderProblem.ModelsMissing] a
 * "Download models" button is added and takes the default role from "Dismiss".
 */
@Composable
private fun ProblemSheetContent(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
    modifier: Modifier,
    title: String,
    body: String,
    pane: SettingsPane?,
) {
    Sheet(modifier = modifier) {
        Heading(title, Mac.type.headline)
        Label(
            text = body,
            style = Mac.type.body,
            color = Mac.colors.secondaryLabel,
        )
        // Detail shows only for Failed, and an empty or whitespace-only detail adds no line.
        if (problem is RecorderProblem.Failed && problem.detail.isNotBlank()) {
            // The underlying error detail, shown below the explanation in a
            // smaller, dimmer style.
            Label(
                text = RecorderStrings.detail(problem.detail),
                style = Mac.type.caption,
                color = Mac.colors.tertiaryLabel,
            )
        }
        // Spacing with Alignment.End packs the buttons against the right edge with 8dp gaps, in
        // the order they are declared.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Failed and ModelsMissing always get a null pane, so these two buttons can only
            // appear for PermissionDenied.
            if (pane != null) {
                PushButton(
                    RecorderStrings.VIEW_PERMISSIONS,
                    presenter::viewPermissions,
                    elementId = ElementId.VIEW_PERMISSIONS,
                )
                // The lambda captures the smart-cast non-null pane for presenter.openSettings.
                PushButton(
                    RecorderStrings.OPEN_SETTINGS,
                    { presenter.openSettings(pane) },
                    elementId = ElementId.OPEN_SYSTEM_SETTINGS,
                )
            }
            // Exactly one button is default: for ModelsMissing, Dismiss gets false and Download
            // models gets true; for any other problem, Dismiss is the default and no download
            // button exists.
            val canDownload = problem is RecorderProblem.ModelsMissing
            PushButton(
                RecorderStrings.DISMISS,
                presenter::dismiss,
                isDefault = !canDownload,
                elementId = ElementId.DISMISS,
            )
            if (canDownload) {
                PushButton(
                    RecorderStrings.DOWNLOAD_MODELS,
                    presenter::downloadModels,
                    isDefault = true,
                    elementId = ElementId.DOWNLOAD_MODELS,
                )
            }
        }
    }
}

/**
 * Shows whichever recorder sheet the current state calls for.
 */
@Composable
private fun RecorderOverlays(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // The first true branch wins, so a problem hides a busy, prepare-ask or setup sheet even when
    // those flags are also set, and with none set nothing is drawn.
    when {
        state.problem != null -> RecorderProblemSheet(state.problem, presenter)
        // The busy sheet is the only overlay not wrapped in a TrackedScreen, so showing it records
        // no screen.
        state.busy -> Sheet {
            BusySheet(presenter)
        }
        state.prepareAsk -> Sheet {
            TrackedScreen(ScreenId.PREPARE_ASK) {
                PrepareAskSheet(presenter)
            }
        }
        state.setup != null -> Sheet {
            TrackedScreen(ScreenId.RECORDER_SETUP) {
                RecorderSetupSheet(state, presenter)
            }
        }
    }
}
