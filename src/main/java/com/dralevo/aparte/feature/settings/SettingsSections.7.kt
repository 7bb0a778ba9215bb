package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.permissions.PermissionsList
import com.dralevo.aparte.ui.permissions.PermissionsPresenter

@Composable
fun PermissionsSection(presenter: PermissionsPresenter) {
    SectionPage(title = "Permissions") {
        PermissionsList(presenter = presenter)
    }
}

@Composable
fun SpeechModelsSection(presenter: SpeechModelsPresenter) {
    val state by presenter.state.collectAsState()
    // state.install is itself a flow, so it is collected on its own and progress updates redraw
    // without a new state emission.
    val install = state.install.collectAsState().value
    val c = Mac.colors

    SectionPage(title = SettingsStrings.SPEECH_MODELS) {
        val downloads = state.rows.filter { !it.bundled }
        FormSection {
            downloads.forEach { row -> modelRow(row) }
        }
        FormSection {
            // Bundled rows get their own section below the downloadable ones.
            state.rows.filter { it.bundled }.forEach { row -> modelRow(row) }
        }
        FormSection(
            trailing = { ModelActions(state, presenter) },
        ) {
            when (install) {
                is InstallState.Absent -> item { Progress(install, SettingsStrings.VERIFYING.takeIf { state.verifying } ?: InstallStrings.CHECKING) }

                is InstallState.Downloading ->
                    item { Progress(install, InstallStrings.downloading(install.done, install.total)) }

                is InstallState.Paused ->
                    item { Progress(install, InstallStrings.paused(install.done, install.total)) }

                is InstallState.Failed ->
                    item {
                        FormContent {
                            StatusText(StatusKind.ERROR, InstallStrings.problem(install.problem), Mac.type.body)
                        }
                    }

                is InstallState.Installed -> {
                    val broken = state.broken
                    // A null broken list shows nothing; the warning appears only when at least one
                    // entry is listed.
                    if (broken != null && broken.isNotEmpty()) {
                        item {
                            FormContent {
                                StatusText(StatusKind.WARNING, SettingsStrings.broken(broken.size), Mac.type.body)
                            }
                        }
                    }
                }

                is InstallState.Ready -> {
                    val broken = state.broken
                    // The success line needs broken to be known and empty, so it stays hidden
                    // while broken is null.
                    if (broken != null && broken.isEmpty()) {
                        item { StatusText(StatusKind.SUCCESS, "${InstallStrings.INSTALLED}.") }
                    }
                }
            }

            // This note is added after whatever install status is shown, in every install state.
            if (state.recording) {
                item {
                    FormContent {
                        Label(SettingsStrings.MODELS_WHILE_RECORDING, Mac.type.callout, c.secondaryLabel)
                    }
                }
            }
        }
    }
}
