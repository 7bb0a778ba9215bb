package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.session.SystemLanguage
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.ProgressBar
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

/**
 * Body of the Speech Models settings page: the engine sections when both engines are offered,
 * the downloadable models, the intro section and, when there are downloads, the usage section.
 */
@Composable
private fun ColumnScope.systemSpeechSection(
    offered: Boolean,
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
    downloads: List<SpeechModelRow>,
    install: InstallState,
    c: MacPalette,
) {
    if (offered) {
        EngineSections(state, presenter)
    }

    if (downloads.isNotEmpty()) {
        // Headings appear only when both engines are offered. With one engine these sections
        // render without a title.
        FormSection(
            heading = TranscriptionStrings.PARAKEET_MODEL.takeIf { offered },
        ) { downloadsSection(downloads) }
    }
    FormSection(
        heading = TranscriptionStrings.BOTH_ENGINES.takeIf { offered },
        footer = SettingsStrings.SPEECH_INTRO,
    ) { introSection(state) }
    // The usage section only applies when there are models to download.
    if (downloads.isEmpty()) return
    // The footer is left out while usedBytes is null. Free space is only shown alongside used
    // space.
    FormSection(
        footer = state.usedBytes?.let { SettingsStrings.used(it, state.freeBytes) },
        rows = { usageRow(state, presenter) },
    ) {
        installSection(install, state, c)
    }
}

@Composable
private fun modelSourceLink(model: SpeechModelRow) {
    LinkLine(
        label = InstallStrings.SOURCE,
        display = model.asset.sourceLabel,
        url = model.asset.source,
        style = Mac.type.subheadline,
    )
}

@Composable
private fun RowScope.modelStatusLabel(model: SpeechModelRow) {
    Label(
        text = when {
            // Bundled is checked before installed, so a bundled model reads as included whatever
            // its installed flag says. Only a model that is installed and not bundled is shown in
            // green.
            model.bundled -> SettingsStrings.MODEL_INCLUDED
            model.installed -> SettingsStrings.MODEL_INSTALLED
            else -> SettingsStrings.MODEL_MISSING
        },
        style = Mac.type.callout,
        color = if (model.installed && !model.bundled) Mac.colors.green else Mac.colors.secondaryLabel,
    )
}

@Composable
private fun engineProgressBar(progress: Float) {
    ProgressBar(progress)
}

@Composable
private fun RowScope.engineStatusRow(
    progress: Float?,
    language: SystemLanguage,
    presenter: SpeechModelsPresenter,
    recording: Boolean,
    c: MacPalette,
) {
    // Progress is tested first, so a language that is downloading but may still report
    // NOT_INSTALLED doesn't offer the download button a second time.
    when {
        // A running download shows no status or action here.
        progress != null -> {}
        // The download button stays disabled while recording.
        language.status == SystemSpeechStatus.NOT_INSTALLED ->
            PushButton(
                label = TranscriptionStrings.DOWNLOAD_LANGUAGE,
                onClick = { presenter.downloadLanguage(language.locale) },
                enabled = !recording,
                elementId = ElementId.DOWNLOAD_LANGUAGE,
            )
        else -> Label(
            TranscriptionStrings.status(language),
            Mac.type.callout,
            if (language.ready) c.green else c.secondaryLabel,
        )
    }
}

@Composable
private fun engineFailure(failure: String) {
    FormContent {
        StatusText(StatusKind.ERROR, TranscriptionStrings.failure(failure), Mac.type.body)
    }
}
