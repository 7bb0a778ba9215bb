package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.ui.designsystem.LocalMacTheme
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Defaults to null, so code that reads this outside transcriptProvider gets no copier and must
 * handle null.
 */
private val LocalConversationCopy: ProvidableCompositionLocal<ConversationCopy?> = compositionLocalOf { null }

/**
 * Provides the conversation copier and the reading-type theme to the transcript's
 * conversation list.
 */
@Composable
private fun transcriptProvider(
    copier: ConversationCopy,
    newestFirst: List<TranscriptRow.Sentence>,
    list: LazyListState,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    assistant: AssistantActions,
    scope: CoroutineScope,
    focus: MeetingFocus,
    connected: Boolean,
    following: Following,
    reveal: (scope: CoroutineScope, list: LazyListState) -> Unit,
    recognized: Set<Int>,
    agents: List<AgentDefinition>,
    suggestions: NameSuggestions,
    insights: Boolean,
    notes: NoteActions,
    noted: Map<Long, Long>,
    editor: SentenceEditor,
    glow: MutableState<Long?>,
    draft: MutableState<String>,
    naming: MutableState<Int?>,
    listCoordinates: MutableState<LayoutCoordinates?>,
) {
    // Transcript prose renders at the Reading tokens.
    val theme = Mac.theme
    // Keyed on the theme, so the reading type is rebuilt only when the outer theme changes, not on
    // every recomposition.
    val chat = remember(theme) { theme.copy(type = theme.type.reading()) }
    CompositionLocalProvider(
        LocalConversationCopy provides copier,
        LocalMacTheme provides chat,
    ) {
      val glowValue = transcriptGlow(glow)
      val connection = following.connection
      // Remembered once so the callbacks stay stable across recompositions.
      val onSpeakerPicked = remember { { person: Int -> speakerPicked(draft, naming, person) } }
      // Like onSpeakerPicked, this has no keys, so it keeps the draft and naming state objects
      // from the first composition.
      val onSpeakerNamed = remember {
        { person: Int, name: String -> speakerNamed(draft, naming, person, name) }
      }
      // Has no keys, so placements are always written into the first listCoordinates state passed
      // in.
      val onListPlaced = remember {
        { coordinates: LayoutCoordinates -> listPlaced(listCoordinates, coordinates) }
      }

      ConversationList(
        newestFirst,
        list,
        speakers,
        names,
        edits,
        assistant,
        scope,
        focus,
        glowValue,
        connected,
        connection,
        reveal,
        recognized,
        onSpeakerPicked,
        agents,
        suggestions,
        onSpeakerNamed,
        insights,
        notes,
        noted,
        editor,
        onListPlaced,
      )
    }
}

/** SAVE NAME — the tracked sheet for naming a speaker. */
@Composable
private fun nameSheetTracked(
    person: Int,
    names: Map<Int, String>,
    recognizeVoices: Boolean,
    voices: Map<Int, String>,
    scope: CoroutineScope,
    edits: SpeakerEdits,
    draft: MutableState<String>,
    naming: MutableState<Int?>,
) {
    // Wraps the sheet so it is tracked as SAVE_NAME.
    TrackedSheet(ElementId.SAVE_NAME) {
        NameSheet(
          ordinal = person,
          name = names[person],
          voiceNote = MeetingStrings.voiceNote(recognizeVoices, voices, person),
          initial = transcriptDraft(draft),
          onSave = remember(scope, edits, person) { { name: String ->
            setNaming(naming, null)
            // Runs in the caller's scope, so the save can outlive this sheet leaving composition.
            scope.launch { saveSpeakerName(edits, person, name) }
          } },
          onCancel = remember { { setNaming(naming, null) } },
        )
    }
}

@Composable
private fun transcriptUpdate(
    sentences: List<TranscriptRow.Sentence>,
    cards: List<MeetingCard>,
    speakers: List<Int>,
    edits: SpeakerEdits,
    assistant: AssistantActions,
    scope: CoroutineScope,
    focus: MeetingFocus,
    connected: Boolean,
    modifier: Modifier,
    agents: List<AgentDefinition>,
    suggestions: NameSuggestions,
    insights: Boolean,
    notes: NoteActions,
    noted: Map<Long, Long>,
    requests: Int,
    fixer: SentenceFixer,
    recognizeVoices: Boolean,
    voices: Map<Int, String>,
) {
    Transcript(
      sentences, cards, speakers, edits, assistant, scope, focus, connected,
      modifier, agents, suggestions, insights, notes, noted, requests,
      fixer, recognizeVoices, voices,
    )
}

@Composable
private fun newestButtonUpdate(
    visible: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    NewestButton(visible, modifier, onClick)
}

private fun newestButtonSemantics(
    semantics: SemanticsPropertyReceiver,
) {
    // Gives the newest button a spoken label, since a screen reader would otherwise have no text
    // for it.
    semantics.contentDescription = MeetingStrings.NEWEST
}
