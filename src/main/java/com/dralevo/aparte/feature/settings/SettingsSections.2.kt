package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.ui.designsystem.ChoiceCard
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

// One form row per speech model: its name, with the model's kind and size as detail.
private fun FormScope.modelRow(model: SpeechModelRow) {
    // The model's status fills the row's content, and its action goes in the trailing slot.
    row(
        model.asset.displayName,
        SettingsStrings.modelDetail(model.asset.kind, model.asset.size),
        content = { ModelStatus(model) },
    ) {
        ModelAction(model)
    }
}

@Composable
private fun EngineSections(state: SpeechModelsUiState, presenter: SpeechModelsPresenter) {
    // Colors are read once here and also handed on to the language rows.
    val c = Mac.colors
    val transcription = state.transcription
    val recording = state.recording

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Heading(
            TranscriptionStrings.ENGINE,
            Mac.type.headline,
            c.label,
            Modifier.padding(horizontal = 4.dp),
        )

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // Cards fill the row's height, so they all grow to the tallest one.
                    .height(IntrinsicSize.Min)
                    .testTag("settings-engine"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most one card is selected, the one equal to the current engine. The badge also
            // depends on whether the Parakeet model is downloaded.
            TranscriptionStrings.options.forEach { engine ->
                val selected = transcription.engine == engine
                // Every card logs the same element id, and the engine in the params tells the
                // choices apart. While the state is busy, no card takes a click.
                ChoiceCard(
                    title = TranscriptionStrings.name(engine),
                    selected = selected,
                    onClick = { presenter.selectEngine(engine) },
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag(SettingsTags.engine(engine)),
                    badge = TranscriptionStrings.badge(engine, selected, state.parakeetDownloaded),
                    body = TranscriptionStrings.lines(engine),
                    enabled = !state.busy,
                    metricsId = ElementId.CHOOSE_TRANSCRIPTION_ENGINE,
                    metricsParams = SettingValues.of(engine),
                )
            }
        }

        Label(
            TranscriptionStrings.PRIVATE,
            Mac.type.subheadline,
            c.secondaryLabel,
            Modifier.padding(horizontal = 4.dp),
        )
    }

    // The language section is only shown for the Apple engine.
    if (transcription.apple) {
        FormSection(
            title = TranscriptionStrings.LANGUAGES,
            footer = TranscriptionStrings.LANGUAGES_DETAIL,
        ) {
            languageRows(transcription, presenter, recording, c)
        }
    }
}
