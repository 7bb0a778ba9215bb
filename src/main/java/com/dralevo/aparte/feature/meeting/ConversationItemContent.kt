/*
 * Renders one row of a lazily built conversation list, chosen by index from a fixed list of items.
 * An answer row shows its assistant card under a top gap. A speech row builds its context menu in
 * a fixed order: name proposals, speaker corrections, insight and agent asks, then note items. The
 * first item of each later group is marked as set apart. The row also gets a per-sentence menu
 * builder, the first note tied to its segments and a note opener, and all of it goes to
 * BubbleView. Every constructor value is shared by all rows this instance renders.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.SpeakerEdits
import kotlinx.coroutines.CoroutineScope

// Content of one conversation list row: an assistant answer card or a speech bubble.
class ConversationItemContent(
    private val items: List<ConversationItem>,
    private val edits: SpeakerEdits?,
    private val suggestions: NameSuggestions?,
    private val scope: CoroutineScope,
    private val onEditSuggestion: (Int, String) -> Unit,
    private val assistant: AssistantActions?,
    private val names: Map<Int, String>,
    private val agents: List<AgentChoice>,
    private val notes: NoteActions?,
    private val editor: SentenceEditor,
    private val speakers: List<Int>,
    private val onName: (Int) -> Unit,
    private val recognized: Set<Int>,
    private val insights: Boolean,
    private val focus: MeetingFocus?,
    private val glow: Long?,
    private val reveal: (suspend (LayoutCoordinates) -> Unit)?,
    private val connected: Boolean,
    private val noted: Map<Long, Long>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val item = items[index]
        when (item) {
            is ConversationItem.Answer ->
                Box(Modifier.padding(top = GroupGap), contentAlignment = Alignment.TopStart) {
                    AssistantCardView(item.card, assistant, connected)
                }
            else -> {
                // Any item that is not an Answer is handled as a Speech.
                val speech = item as ConversationItem.Speech
                val bubble = speech.bubble
                // The whole run is only passed on when it spans more segments than this bubble.
                val whole = speech.run.takeIf { it.size > bubble.segmentIds.size }
                // With no edits the bubble gets no corrections at all.
                val corrections = edits?.let {
                    correctionMenu(bubble, bubble.segmentIds, speakers, names, it, scope, onName, whole, recognized = recognized)
                } ?: emptyList()

                val pending = bubble.speaker
                // A speaker is nudged only on a SYSTEM channel bubble and only while it has no
                // entry in names: speaker 3 with names holding only 1 is nudged, speaker 1 is not.
                val nudged = pending?.takeIf {
                    bubble.channel == SourceKind.SYSTEM && it !in names
                }
                // The suggestion is looked up by the nudged speaker id; it stays null when there
                // are no suggestions or none for that speaker.
                val suggestion = nudged?.let { suggestions?.byPerson?.get(it) }
                // Proposals need a suggestion plus both edits and suggestions; any missing piece
                // gives an empty list.
                val proposal = when {
                    nudged == null || suggestion == null -> emptyList()
                    edits != null && suggestions != null ->
                        suggestionItems(nudged, suggestion, edits, scope, onEditSuggestion, suggestions.onReject)
                    else -> emptyList()
                }
                // Only render the chip when there's an item to apply it from.
                val nudge = suggestion?.takeIf { proposal.isNotEmpty() && speech.lead }
                // The chip is shown only on the lead bubble of a run.
                val chip: (@Composable () -> Unit)? = nudge?.let { { SuggestionChip(it, proposal) } }

                // The mapping applies to corrections only: the first correction is set apart when
                // proposals come before it, and none is when there are no proposals.
                val swaps = proposal + corrections
                    .mapIndexed { i, it -> if (i == 0 && proposal.isNotEmpty()) it.copy(separated = true) else it }
                // Likewise, the first ask is set apart only when swaps precede it.
                val asks = (insightItems(bubble, bubble.sentences, assistant.takeIf { insights }, names) +
                    agentItems(bubble, agents, assistant, names, separated = false))
                    .mapIndexed { i, it -> if (i == 0 && swaps.isNotEmpty()) it.copy(separated = true) else it }
                // Note items follow the asks.
                val menu = swaps + asks + noteItems(bubble.sentences, notes, swaps.isNotEmpty() || asks.isNotEmpty())

                // A bubble with zero or one segment counts as single.
                val isSingle = bubble.segmentIds.size <= 1
                // Sentence selection handler, rebuilt whenever one of its inputs changes.
                val select: (LiveSentence) -> List<MenuItem>
                // First note recorded against any of this bubble's segments.
                val noteId = bubble.segmentIds.firstNotNullOfOrNull { noted[it] }
                // openNote stays null when there are no note actions, so the bubble has nothing to
                // open notes with.
                val openNote: ((Long) -> Unit)?
                select = remember(editor, isSingle, menu, edits, bubble, speakers, names, scope, onName, recognized, assistant, insights, notes) {
                    // Example of the grouping it receives: with one proposal and two corrections,
                    // menu index 1 (the first correction) is set apart, and so is the first ask
                    // that follows them.
                    ConversationSentenceMenu(
                        editor, isSingle, menu, edits, bubble, speakers, names, scope,
                        onName, recognized, assistant, notes, insights,
                    )
                }
                openNote = if (notes == null) {
                    null
                } else {
                    // Remembered per notes so the same function reference is handed down across
                    // recompositions.
                    remember(notes) { notes::show }
                }
                BubbleView(
                    bubble = bubble,
                    lead = speech.lead,
                    menu = menu,
                    editor = editor,
                    sentenceMenu = select,
                    focus = focus,
                    glow = glow,
                    reveal = reveal,
                    chip = chip,
                    note = noteId,
                    onNote = openNote,
                )
            }
        }
    }
}
