package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet

// --- Speech models -------------------------------------------------------------------

@Composable
private fun ModelActions(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    // Copying to a local lets `when` smart-cast `install` so that `total` and `done` can be read.
    val install = state.install
    val busy = state.busy

    when (install) {
        // No remove button while files are downloading or being checked.
        is InstallState.Downloading,
        is InstallState.Checking,
            -> Unit
        else -> {
            // Downloaded bytes or an installed non-bundled row make removal possible; bundled rows
            // alone never show this button.
            if (install.done > 0L || state.rows.any { it.installed && !it.bundled }) {
                PushButton(
                    text = SettingsStrings.REMOVE_MODELS,
                    onClick = presenter::startRemove,
                    destructive = true,
                    enabled = !busy,
                    element = ElementId.REMOVE_MODELS,
                )
            }
        }
    }

    // Kotlin requires this `when` on the sealed state to cover every case, so a new InstallState
    // must get a branch here.
    when (install) {
        is InstallState.NotInstalled ->
            PushButton(
                text =
                    InstallStrings.download(
                        install.total - install.done,
                    ),
                onClick = presenter::download,
                primary = true,
                enabled = !busy,
                element = ElementId.DOWNLOAD_MODELS,
            )
        is InstallState.Downloading ->
            PushButton(
                text = InstallStrings.PAUSE,
                onClick = presenter::pause,
                element = ElementId.PAUSE_DOWNLOAD,
            )
        is InstallState.Paused ->
            PushButton(
                text = InstallStrings.RESUME,
                onClick = presenter::download,
                primary = true,
                enabled = !busy,
                element = ElementId.RESUME_DOWNLOAD,
            )
        is InstallState.Failed ->
            PushButton(
                text = InstallStrings.RETRY,
                onClick = presenter::download,
                primary = true,
                enabled = !busy,
                element = ElementId.RETRY_DOWNLOAD,
            )
        is InstallState.Ready ->
            PushButton(
                text = SettingsStrings.VERIFY,
                onClick = presenter::verify,
                enabled = !busy,
                element = ElementId.VERIFY_MODELS,
            )
        // No action button while checking.
        is InstallState.Checking -> Unit
    }
}

@Composable
private fun Progress(
    install: InstallState,
    text: String,
) {
    FormContent { ProgressContent(install, text) }
}

/**
 * Confirmation sheet for removing the downloaded speech models.
 */
@Composable
fun RemoveModelsSheet(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    // Dismissing the sheet calls `cancelRemove`, which backs out of the removal that `startRemove`
    // opened.
    Sheet(
        title = SettingsStrings.REMOVE_MODELS_TITLE,
        onDismiss = presenter::cancelRemove,
        modifier = Modifier.testTag("settings-remove-models"),
    ) {
        RemoveModelsSheetContent(state, presenter)
    }
}
