package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked

// This file holds one slice of the meeting pane's composables: the sentence bubble list,
// the note marker, and the content and semantics helpers behind sentence lines and banners.
// Composables used here but declared in other parts of the file: SentenceLine, SentenceText.

/** One bubble's sentence stack. Only the focused sentence receives the focus request, and
 *  it is highlighted when it is also the glowing sentence. */
@Composable
private fun BubbleSentences(
    bubble: Bubble,
    focus: MeetingFocus?,
    editor: SentenceEditor,
    sentenceMenu: (LiveSentence) -> ConversationMenu,
    reveal: (LiveSentence, Boolean) -> Unit,
    glow: Long?,
) {
    for (sentence in bubble.sentences) {
        // The null check means a focus without a segment id never marks any sentence as focused.
        val focused = focus?.segmentId != null && focus.segmentId == sentence.segmentId
        SentenceLine(
            sentence = sentence,
            editor = editor,
            menu = sentenceMenu(sentence),
            focusRequest = focus?.request.takeIf { focused },
            reveal = reveal,
            highlighted = focused && glow == sentence.segmentId,
        )
    }
}

/** The note glyph in the accent colour; it is clickable only when [onNote] is given. */
@Composable
private fun NoteMarkerContent(onNote: ((Long?) -> Unit)?, note: Long?) {
    GlyphIcon(
        Glyph.NOTE,
        tint = Mac.colors.accent,
        modifier = Modifier.focusRing(RoundedCornerShape(3.dp))
            .then(
                if (onNote != null) {
                    // Keyed on onNote and note, so the click lambda stays the same across
                    // recompositions and is rebuilt only when the note to open changes.
                    val open = remember(onNote, note) { { onNote(note) } }
                    Modifier
                        .clickable(
                            role = Role.Button,
                            onClick = ElementId.SHOW_NOTE.tracked(open),
                        )
                        .semantics { contentDescription = NotesStrings.SHOW }
                } else {
                    // Without onNote the glyph keeps the same description but has no click or
                    // button role.
                    Modifier.semantics { contentDescription = NotesStrings.SHOW }
                },
            ),
        size = 12.dp,
    )
}

@Composable
private fun RowScope.SentenceLineContent(
    sentence: LiveSentence,
    text: AnnotatedString,
    highlighted: Boolean,
    hasMenu: Boolean,
    copier: ConversationCopy?,
    selected: MutableState<String?>,
    open: MutableState<Boolean>,
) {
    // The text takes at most the row's remaining width and may stay narrower (fill = false).
    SentenceText(
        sentence = sentence,
        text = text,
        highlighted = highlighted,
        hasMenu = hasMenu,
        modifier = Modifier.weight(1f, fill = false),
        onMenu = ElementId.OPEN_CONTEXT_MENU.tracked(
            remember(copier) {
                {
                    // The selection is captured before the menu opens, so the menu sees what was
                    // selected at that moment. It is null when there is no copier.
                    selected.value = copier?.selected()
                    open.value = true
                }
            },
        ),
    )
}

private fun SentenceLineCoordinates(
    coordinates: MutableState<LayoutCoordinates?>,
    layout: LayoutCoordinates,
) {
    // Each layout pass overwrites this with the latest coordinates.
    coordinates.value = layout
}

private fun SentenceProvisionalSemantics(sentence: LiveSentence, semantics: SemanticsPropertyReceiver) {
    // Only non-final sentences get this description. Final ones are described by their text alone.
    if (!sentence.final) {
        semantics.contentDescription = MeetingStrings.PROVISIONAL
    }
}

private fun SensitiveBannerAlert(alert: Pair<String, *>, dismissed: MutableState<String?>) {
    // Only the alert's first value is recorded as dismissed. The second is ignored.
    dismissed.value = alert.first
}

private fun ReviewCountMenuSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = MeetingStrings.COUNT_MENU
}
