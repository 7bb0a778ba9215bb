package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.SpeakerReview
import com.dralevo.aparte.ui.assistant.FileDropArea
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * Lays out, top to bottom, the optional banners and captions, then the transcript inside a file
 * drop area that takes the remaining height.
 */
@Composable
internal fun MeetingPane(
    sentences: List<LiveSentence>,
    modifier: Modifier = Modifier,
    speakers: List<Speaker> = emptyList(),
    review: SpeakerReview? = null,
    corrections: SpeakerCorrections = SpeakerCorrections.None,
    /** Header for a loaded recording. When given, the sensitive-data banner
     *  and the people count are hidden, and an empty transcript shows a
     *  single placeholder line. */
    header: MeetingHeader? = null,
    /** Shared focus context, passed on to the transcript. */
    focus: MeetingFocus,
    /** Shared speaker edit actions, used by the name suggestions banner and
     *  the transcript. */
    edits: SpeakerEdits,
    /** Assistant cards shown with the transcript. */
    cards: List<AssistantCard> = emptyList(),
    composer: ComposerState? = null,
    assistant: AssistantActions,
    time: (Long) -> String,
    /** Name-this-person suggestions; the banner shows while they have a
     *  status. */
    suggestions: NameSuggestions? = null,
    notes: NoteActions = NoteActions.None,
    noted: Map<String, Boolean> = emptyMap(),
    fixer: SentenceFixer = SentenceFixer.None,
    /** Opt-in speaker recognition. */
    recognizeVoices: Boolean = false,
    voices: Map<String, Boolean> = emptyMap(),
    /** Shows the people count above the transcript. */
    showPeople: Boolean = true,
) {
    // Remembered across recompositions and tied to this pane's composition, so work launched from
    // the review banner, the name suggestions banner or the transcript is cancelled when the pane
    // leaves the screen.
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A loaded recording with no sentences shows a single line instead
        // of an empty column.
        if (header != null && sentences.isEmpty()) {
            // This branch replaces everything below, so the banners, the people count and the file
            // drop area are not shown for an empty loaded recording.
            Label(
                MeetingStrings.NO_SENTENCES,
                Mac.type.body,
                Mac.colors.secondaryLabel,
                Modifier.padding(20.dp),
            )
        } else {
        // Review + sensitive + suggestions, stacked: each only appears
        // when it has something to show.
        if (review != null) {
            ReviewBanner(review, corrections, scope)
            HorizontalDivider()
        }
        // Sensitive banner only for a live interview; a loaded recording
        // (with a header) hides it.
        if (composer?.interview == true && header == null) {
            SensitiveBanner(sentences)
        }
        // Name suggestions, only while they have a status.
        if (suggestions?.status != null) {
            SuggestionBanner(suggestions, edits, scope)
            HorizontalDivider()
        }
        // People count, tagged for tests; hidden for a loaded recording.
        if (showPeople && speakers.isNotEmpty() && header == null) {
            // Needs all three conditions; with zero speakers no count is shown, not "0".
            Label(
                MeetingStrings.people(speakers.size),
                Mac.type.caption,
                Mac.colors.secondaryLabel,
                Modifier.testTag("speaker-count").padding(start = 20.dp, top = 10.dp),
            )
        }
        // Interviews only: each speaker's share of the speaking time,
        // recomputed when the sentences change.
        if (composer?.interview == true) {
            // Keyed on the sentences, so recompositions for other reasons reuse the last shares
            // instead of recounting.
            val speakingTime = remember(sentences) { SpeakingTime.shares(sentences) }
            // With no shares, for example before anyone has spoken, the label is left out rather
            // than shown blank.
            if (speakingTime.isNotEmpty()) {
                // Kept to one line so the caption never pushes the transcript down by more than a
                // row.
                Label(
                    SpeakingTime.text(speakingTime),
                    Mac.type.caption,
                    Mac.colors.secondaryLabel,
                    Modifier.testTag("speaking-time").padding(start = 20.dp, top = 4.dp),
                    maxLines = 1,
                )
            }
        }
        // The file drop area fills the rest of the column.
        FileDropArea(
            enabled = composer?.canAttach ?: false,
            // Dropped files go to the assistant; the result tells whether
            // they were taken.
            acceptUrl = remember(assistant) { { urls -> assistant.attach(urls) } },
            modifier = Modifier.weight(1f),
        ) {
            Transcript(
                sentences,
                cards,
                speakers,
                edits,
                assistant,
                scope,
                focus,
                composer,
                suggestions,
                notes,
                noted,
                fixer,
                recognizeVoices,
                voices,
            )
        }
        }
    }
}
