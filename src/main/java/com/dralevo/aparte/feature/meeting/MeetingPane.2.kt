package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.SpeakerReview
import com.dralevo.aparte.core.session.VoiceReadiness
import com.dralevo.aparte.ui.designsystem.EmptyArt
import com.dralevo.aparte.ui.designsystem.EmptyState

// Formatter for speech timestamps, provided to the pane's content.
private val LocalSpeechTime: ProvidableCompositionLocal<(Long) -> String> =
    staticCompositionLocalOf { MeetingStrings::time }

@Composable
internal fun MeetingPane(
    sentences: List<LiveSentence>,
    modifier: Modifier = Modifier,
    speakers: List<Int>?  = emptyList(),
    review: SpeakerReview?  = null,
    corrections: SpeakerCorrections? = null,
    header: MeetingHeader? = null,
    focus: MeetingFocus? = null,
    edits: SpeakerEdits? = corrections,
    cards: List<AssistantCard>? = emptyList(),
    composer: ComposerState? = null,
    assistant: AssistantActions? = null,
    time: (Long) -> String = MeetingStrings::time,
    suggestions: NameSuggestions? = null,
    notes: NoteActions? = null,
    noted: Map<Long, Long> = emptyMap(),
    fixer: SentenceFixer? = null,
    recognizeVoices: Boolean = false,
    voices: Map<Int, VoiceReadiness>? = null,
    showPeople: Boolean = true,
) {
    // Any one of sentences, a review or a header is enough to render the full pane; the empty
    // state appears only when all three are absent, and it returns before the write scope is
    // remembered.
    if (sentences.isEmpty() && review == null && header == null) {
        EmptyState(
            MeetingStrings.EMPTY_TITLE,
            MeetingStrings.EMPTY_MESSAGE,
            modifier,
            EmptyArt.CONVERSATION,
        )
        return
    }
    // Coroutine scope kept across recompositions for the pane's writes.
    val scope = rememberWriteScope()
    // A static local invalidates the whole content when a different formatter is passed, so
    // callers should pass a stable function reference rather than a new lambda each recomposition.
    CompositionLocalProvider(LocalSpeechTime provides time) {
    // A leftover review is shown only while no header has committed; the
    // composer draft below is gated the same way.
    Column(
        modifier
            .then(scope.scrollModifier())
            .padding(MeetingTokens.PanePadding),
        verticalArrangement = Arrangement.spacedBy(MeetingTokens.BubbleSpacing),
    ) {
        header?.let { MeetingHeaderSummary(it, composer) }
        if (header == null) {
            review?.let { SpeakerReviewPrompt(it, composer) }
        }
        // A null speakers list hides the bar, but an empty list still shows it when the other
        // checks pass.
        if (showPeople && speakers != null && supportsSpeakerAttribution(MeetingPlatform.current)) {
            // edits defaults to corrections only when omitted; an explicit null reaches the bar as
            // null.
            SpeakerChipBar(speakers, corrections = edits)
        }
        MeetingBodyFlow(
            sentences,
            suggestions,
            notes,
            noted,
            fixer,
            recognizeVoices,
            voices,
            cards,
            assistant,
        )
        if (header == null) {
            composer?.let { DraftNameRow(it, edits) }
        }
    }
    } // CompositionLocalProvider(LocalSpeechTime)
}
