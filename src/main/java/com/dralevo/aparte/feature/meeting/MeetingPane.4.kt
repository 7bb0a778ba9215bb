package com.dralevo.aparte.feature.meeting

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.layout.LayoutCoordinates
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.Tooltip
import kotlinx.coroutines.CoroutineScope

@Composable
private fun NewestButton(visible: Boolean, modifier: Modifier, onClick: () -> Unit) {

    val theme = Mac.theme
    val c = theme.palette

    // Collapse the slot once the button has finished animating out, so it doesn't
    // sit as an invisible click target.
    val shown = animateFloatAsState(
        targetValue = if (visible) 1f else 0f, animationSpec = if (theme.accessibility.reduceMotion) snap() else tween(150)
    )
    // The button leaves composition only when hidden and fully faded. While fading in from 0 it is
    // visible, so it still composes.
    if (shown.value == 0f && !visible) return

    Tooltip(text = MeetingStrings.NEWEST, modifier = modifier.alpha(shown.value)) {
        newestButtonContent(
            c = c, theme = theme, visible = visible, onClick = onClick
        )
    }
}

@Composable
private fun ConversationList(
    newestFirst: List<ConversationItem>,
    list: LazyListState,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    assistant: AssistantActions?,
    scope: CoroutineScope,
    focus: MeetingFocus,
    glow: Long?,
    connected: Boolean,
    userScroll: NestedScrollConnection,
    reveal: suspend (LayoutCoordinates) -> Unit,
    recognized: Set<Int>,
    onName: (Int) -> Unit,
    agents: List<AgentChoice>,
    suggestions: NameSuggestions,
    onEditSuggestion: (Int, String) -> Unit,
    insights: Boolean,
    notes: NoteActions?,
    noted: Map<Long, Long>,
    editor: SentenceEditor,
    onPlaced: (LayoutCoordinates) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // This scope is passed last so the content can read the box's constraints.
        conversationListContent(
            onPlaced, userScroll, list, newestFirst, assistant, connected, edits, speakers, names, scope, onName, recognized, suggestions, onEditSuggestion, insights, agents, notes, editor, focus, glow, reveal, noted, this
        )
    }
}

// The text a line hands to an agent or an insight: its final sentences, prefixed by
// the speaker, who is named from the known names on the system channel.
fun agentRequest(
    bubble: Bubble, names: Map<Int, String>, sentences: List<LiveSentence> = bubble.sentences
): String? {
    // Blank or non-final-only lines yield null, so callers offer no insight or agent items.
    val text = sentences.filter { it.final }
        .joinToString(" ") { agentRequestText(it) }
        .trim()
        .takeIf { it.isNotEmpty() } ?: return null
    // Only the system channel carries speaker indexes tied to names. Other channels, or a missing
    // speaker, fall back to the channel label.
    val who = bubble.speaker?.takeIf { bubble.channel == SourceKind.SYSTEM }?.let { idx ->
        MeetingStrings.person(idx, names[idx])
    }
    // For example, speaker 2 named "Ana" with final sentences "Hi." and "Ready?" gives "<person
    // label>: Hi. Ready?".
    return "${who ?: MeetingStrings.speaker(bubble.channel)}: $text"
}

// The insight item for a line, present only when the assistant is there and the
// line has text to send.
internal fun insightItems(bubble: Bubble, sentences: List<LiveSentence>,
                          assistant: AssistantActions?, names: Map<Int, String>): List<MenuItem> {
    assistant ?: return emptyList()
    val request = agentRequest(bubble, names, sentences) ?: return emptyList()
    // Cannot throw on an empty list: a non-null request means at least one final sentence, so the
    // list is non-empty. It stamps the latest end time of all sentences, final or not.
    val endMs = sentences.maxOf { it.endMs }
    return listOf(
        MenuItem(AssistantStrings.INSIGHT_SPEECH, elementId = ElementId.ASK_INSIGHT) {
            assistant.insight(request, endMs)
        })
}

// One item per agent, each sending to that agent's id. The separator rides the
// first agent item, over the block of them.
internal fun agentItems(bubble: Bubble, agents: List<AgentChoice>,
                        assistant: AssistantActions?, names: Map<Int, String>, separated: Boolean): List<MenuItem> = buildList {
    assistant ?: return@buildList
    if (agents.isEmpty()) return@buildList
    val request = agentRequest(bubble, names) ?: return@buildList
    // Non-empty here for the same reason: the request was built from these same bubble sentences
    // and needed a final one.
    val endMs = bubble.sentences.maxOf { it.endMs }
    agents.forEachIndexed { index, agent ->
        add(
            MenuItem(
                AssistantStrings.sendTo(agent.name), dividerAbove = index == 0 && separated, elementId = ElementId.SEND_TO_AGENT
            ) {
                assistant.sendToAgent(agent.id, request, endMs)
            })
    }
}

// A note anchored to the first final sentence that has a segment, at the moment
// that sentence opened.
internal fun noteItems(sentences: List<LiveSentence>, notes: NoteActions?, separated: Boolean): List<MenuItem> {
    notes ?: return emptyList()
    // Non-final sentences and those without a segment id are skipped, since the anchor needs both.
    val sentence = sentences.firstOrNull { it.final && it.segmentId != null } ?: return emptyList()
    val anchor = NoteAnchor(sentence.startMs, sentence.segmentId, sentence.text)
    return listOf(MenuItem(NotesStrings.ADD, dividerAbove = separated, elementId = ElementId.ADD_NOTE_HERE) { notes.add(anchor) })
}
