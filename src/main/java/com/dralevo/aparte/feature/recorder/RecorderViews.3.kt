package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.SettingsPane
import com.dralevo.aparte.generated.resources.Res
import com.dralevo.aparte.generated.resources.close
import com.dralevo.aparte.generated.resources.download_models
import com.dralevo.aparte.generated.resources.open_system_settings
import com.dralevo.aparte.ui.designsystem.ApButton
import com.dralevo.aparte.ui.designsystem.ApTheme
import com.dralevo.aparte.ui.designsystem.ButtonVariant
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import org.jetbrains.compose.resources.stringResource

/**
 * The sheet a recorder problem renders into. Title and body vary per problem; the main action
 * routes: problems with a settings pane get "Open System Settings", missing models get a
 * download, the rest get a dismiss.
 */
@Composable
fun RecorderProblemSheet(problem: RecorderProblem, presenter: RecorderPresenter, modifier: Modifier = Modifier) {
    val title = title(problem)
    // Only microphone denial and silent system audio carry a settings pane; a null pane means no
    // settings button. A new problem must get its body and pane here, since this expression has to
    // cover every case.
    val (body, settingsPane) = when (problem) {
        RecorderProblem.MicrophoneDenied ->
            RecorderStrings.MIC_DENIED_BODY to SettingsPane.MICROPHONE
        RecorderProblem.SystemAudioSilent ->
            RecorderStrings.SILENT_BODY to SettingsPane.AUDIO_CAPTURE
        is RecorderProblem.ModelsMissing -> RecorderStrings.MODELS_BODY to null
        is RecorderProblem.Interrupted -> RecorderStrings.INTERRUPTED_BODY to null
        is RecorderProblem.Failed -> RecorderStrings.FAILED_BODY to null
    }
    // Same order as the button choice in the sheet body, so the tracked element always matches the
    // primary action shown.
    val actionElement = when {
        problem is RecorderProblem.ModelsMissing -> ElementId.DOWNLOAD_MODELS
        settingsPane != null -> ElementId.OPEN_SYSTEM_SETTINGS
        else -> ElementId.DISMISS
    }
    TrackedSheet(actionElement) {
        ProblemSheetContent(
            problem = problem,
            presenter = presenter,
            modifier = modifier,
            title = title,
            body = body,
            settingsPane = settingsPane,
        )
    }
}

@Composable
private fun ProblemSheetContent(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
    modifier: Modifier,
    title: String,
    body: String,
    settingsPane: SettingsPane?,
) {
    // Remembered per presenter so the dismiss reference stays the same across recompositions.
    val dismiss = remember(presenter) { presenter::dismissProblem }
    Sheet(
        title = title,
        onDismiss = dismiss,
        modifier = modifier.testTag("recorder-problem"),
    ) {
        Text(text = body, style = ApTheme.type.body, color = ApTheme.colors.textPrimary)
        // Models-missing goes first, ahead of the settings check, mirroring the tracked element
        // order above.
        when {
            problem is RecorderProblem.ModelsMissing -> ApButton(
                label = stringResource(Res.string.download_models),
                onClick = presenter::downloadModels,
                variant = ButtonVariant.PRIMARY,
                modifier = Modifier.fillMaxWidth(),
            )
            settingsPane != null -> ApButton(
                label = stringResource(Res.string.open_system_settings),
                onClick = { presenter.openSettings(settingsPane) },
                variant = ButtonVariant.PRIMARY,
                modifier = Modifier.fillMaxWidth(),
            )
            else -> ApButton(
                label = stringResource(Res.string.close),
                onClick = presenter::dismissProblem,
                variant = ButtonVariant.SECONDARY,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * One tap both requests the model downloads and closes the sheet, in that order.
 */
private fun RecorderPresenter.downloadModels() {
    requestDownloads()
    dismissProblem()
}
