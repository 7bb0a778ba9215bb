package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.SpeakerReview
import java.io.File

/** Draws the cited mark behind the content and insets the content past it. */
private fun Modifier.citedMark(color: Color): Modifier =
    drawBehind { citedMarkDraw(color, this) }.padding(start = CitedMarkWidth + 3.dp)

/** Draws a cited row's fill behind it, with an outline when [outlined] is set. */
private fun Modifier.citedRow(fill: Color, outlined: Boolean, outline: Color): Modifier =
    drawBehind { citedRowDraw(fill, outlined, outline, this) }

@Composable
fun MeetingPane(
    sentences: List<TalkTurn>,
    modifier: Modifier = Modifier,
    speakers: List<String>,
    review: SpeakerReview,
    corrections: SpeakerCorrections,
    header: MeetingHeader,
    focus: MeetingFocus,
    edits: SpeakerEdits,
    cards: List<TalkTurn>,
    composer: ComposerState?,
    assistant: AssistantActions?,
    time: (Double) -> String,
    suggestions: NameSuggestions,
    notes: NoteActions,
    noted: Map<Int, String>,
    fixer: SentenceFixer?,
    recognizeVoices: Boolean,
    voices: Map<String, String>,
    showPeople: Boolean,
) {
    // This scope belongs to the composition, so the transcript's work launched in it is cancelled
    // when the pane leaves composition.
    val scope = rememberCoroutineScope()
    // Dropped files go to the assistant; without one the drop is refused.
    FileDropArea(onDrop = { files: List<File> -> assistant?.dropFiles(files) ?: false }) {
        Column(Modifier.fillMaxSize()) {
            // The transcript takes weight 1f, so it fills whatever height the composer below
            // leaves, or the whole column when there is no composer. A null composer counts as
            // disconnected, with insights off and zero requests.
            Transcript(
                sentences,
                cards,
                speakers,
                edits,
                assistant,
                scope,
                focus,
                composer?.connected ?: false,
                Modifier.weight(1f),
                // Agents are only offered while the composer is connected.
                composer?.takeIf { it.connected }?.agents ?: emptyList(),
                suggestions,
                composer?.insights ?: false,
                notes,
                noted,
                composer?.requests ?: 0,
                fixer,
                recognizeVoices,
                voices,
            )
            // The composer row is shown only when composer state exists.
            if (composer != null) {
                Composer(composer, assistant)
            }
        }
    }
}
