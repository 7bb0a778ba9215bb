package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.session.TranscriptionChoiceState
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.ProgressBar
import com.dralevo.aparte.ui.designsystem.PushButton

// One row per transcription language, followed by its failure message if there is one.
private fun FormScope.engineLanguageRows(
    transcription: TranscriptionChoiceState,
    presenter: SpeechModelsPresenter,
    recording: Boolean,
    c: MacPalette,
) {
    transcription.languages.forEach { language ->
        val progress = language.progress
        // The subtitle and progress content are both set only while progress is non-null, so an
        // idle language shows just its title.
        row(
            title = TranscriptionStrings.language(language.locale),
            subtitle =
                if (progress != null) {
                    TranscriptionStrings.installing(progress)
                } else {
                    null
                },
            modifier = Modifier.testTag(SettingsTags.language(language.locale)),
            progressContent =
                if (progress != null) {
                    { EngineLanguageProgress(progress = progress) }
                } else {
                    null
                },
        ) {
            EngineLanguageRow(progress, language, presenter, recording, c)
        }
        val failure = language.failure
        // The failure is its own form item placed directly after its language's row, not inside
        // that row.
        if (failure != null) {
            item {
                EngineLanguageFailure(failure = failure)
            }
        }
    }
}

@Composable
private fun ProgressContent(
    install: InstallState,
    text: String,
) {
    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Start) {
        // A total of zero or less would make the float division give NaN or infinity, so the bar
        // falls back to empty. For example, 250 of 1000 bytes done gives 0.25.
        ProgressBar(if (install.total > 0L) install.done.toFloat() / install.total else 0f)
        Label(
            text = text,
            font = Mac.type.callout,
            color = Mac.colors.secondaryLabel,
        )
        // The resume note appears only while paused or installing. Every other install state shows
        // the bar and text alone.
        val resume =
            when (install) {
                is InstallState.Paused -> InstallStrings.RESUMES
                is InstallState.Installing -> InstallStrings.RESUMES
                else -> null
            }
        if (resume != null) {
            Label(
                text = resume,
                font = Mac.type.caption,
                color = Mac.colors.secondaryLabel,
            )
        }
    }
}

@Composable
private fun RemoveModelsSheetContent(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    Heading(SettingsStrings.REMOVE_MODELS_TITLE, Mac.type.headline)
    // The body reports usedBytes when it is known, and otherwise the install total.
    Label(
        text = SettingsStrings.removeModelsBody(state.usedBytes ?: state.install.total),
        font = Mac.type.body,
        color = Mac.colors.secondaryLabel,
    )
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(8.dp, Alignment.End),
        Alignment.Top,
    ) {
        // remember(presenter) keeps each button's callback the same across recompositions until
        // the presenter changes.
        PushButton(
            SettingsStrings.CANCEL,
            remember(presenter) { presenter::dismissRemoveModels },
            id = ElementId.CANCEL,
        )
        PushButton(
            SettingsStrings.REMOVE,
            remember(presenter) { presenter::removeModels },
            primary = true,
            destructive = true,
            id = ElementId.REMOVE_MODELS,
        )
    }
}
