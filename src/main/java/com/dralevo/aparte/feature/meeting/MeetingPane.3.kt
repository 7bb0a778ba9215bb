package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.VoiceReadiness
import com.dralevo.aparte.ui.designsystem.LocalAnalytics
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.rememberTextSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ───────────────────────────── Transcript ─────────────────────────────

/**
 * Hands every row how to write a time of day.
 */
private val LocalSpeechTime = staticCompositionLocalOf<(Long) -> String> {
    MeetingStrings::speechTime
}

/**
 * The live transcript, grouped into bubbles and interleaved with assistant cards.
 *
 * Auto-scroll follows the newest line only while the reader sits at the live edge. Scroll
 * up and following stops; a "jump to newest" button appears to return you to the live edge.
 */
@Composable
private fun Transcript(
    sentences: List<LiveSentence>,
    cards: List<AssistantCard>,
    speakers: List<Int>,
    edits: SpeakerEdits?,
    assistant: AssistantActions?,
    scope: CoroutineScope,
    focus: MeetingFocus?,
    connected: Boolean,
    modifier: Modifier,
    agents: List<AgentChoice>,
    suggestions: NameSuggestions,
    insights: Boolean,
    notes: NoteActions,
    noted: Map<Long, Long>,
    requests: Int,
    fixer: SentenceFixer?,
    recognizeVoices: Boolean,
    voices: Map<Int, VoiceReadiness>,
) {
    // Grouping reruns only when a new sentences list instance arrives.
    val bubbles = remember(sentences) { Bubbles.group(sentences) }
    val analytics = LocalAnalytics.current
    val editor = remember(edits, fixer, scope, analytics) { SentenceEditor(edits, fixer, scope, analytics) }

    val items = remember(bubbles, cards) { Conversation.items(bubbles, cards) }
    // The list renders reversed, so it is handed the items newest-first.
    val newestFirst = remember(items) { items.asReversed() }
    val list = rememberLazyListState()
    val following = rememberFollowing(list, items.lastOrNull()?.key)
    val follow = rememberCoroutineScope()
    val reduceMotion = Mac.accessibility.reduceMotion

    // Each new request sends the reader back to the newest line once.
    var answered by remember { mutableStateOf(requests) }
    LaunchedEffect(requests) {
        // On first composition answered equals requests, so opening the pane does not jump; only a
        // later change does.
        if (requests == answered) return@LaunchedEffect
        answered = requests
        following.returnToNewest()
    }

    // The focused segment glows for a few seconds.
    var glow by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(focus) {
        // A null focus or one without a segment leaves any current glow to expire.
        val segment = focus?.segmentId ?: return@LaunchedEffect
        glow = segment
        // A new focus restarts this effect and cancels the pending clear, so the glow gets a fresh
        // three seconds.
        delay(3000L)
        glow = null
    }

    // Scrolls to the bubble holding the focused segment.
    LaunchedEffect(focus) {
        val target = focus?.segmentId ?: return@LaunchedEffect
        // In this newest-first list a higher index is an older item, so if several bubbles hold
        // the segment, the oldest of them is chosen.
        val index = newestFirst.indexOfLast { item ->
            item is ConversationItem.Speech && item.bubble.sentences.any { it.segmentId == target }
        }
        if (index < 0) return@LaunchedEffect
        list.scrollToItem(index)
        // Following resumes only when the target is the newest item; landing on any older bubble
        // stops auto-scroll.
        following.pinned = index == 0
    }

    var listCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Scrolls the list just far enough to bring a child fully into view.
    val reveal = remember<suspend (LayoutCoordinates) -> Unit>(list) {
        { child ->
            val parent = listCoordinates?.takeIf { it.isAttached && child.isAttached }
            if (parent != null) {
                // clipBounds is false so the child's full bounds are measured, including any part
                // outside the list.
                val box = parent.localBoundingBoxOf(child, false)
                val height = parent.size.height
                val delta = when {
                    box.top < 0f -> box.top
                    box.bottom > height -> box.bottom - height
                    else -> 0f
                }
                if (delta != 0f) {
                    // The list uses reverseLayout, which flips the scroll direction, so the offset
                    // is negated. A list 800 tall with a child bottom at 830 gives delta 30 and
                    // scrollBy(-30); a child top at -40 gives scrollBy(40).
                    list.scrollBy(-delta)
                }
            }
        }
    }

    val selection = rememberTextSelection()
    val time = LocalSpeechTime.current
    // The copier reads items through this state, so it always sees the latest list without being
    // rebuilt on every change.
    val current by rememberUpdatedState(items)
    val names = remember(sentences) { speakerNames(sentences) }
    val recognized = remember(sentences) { recognizedSpeakers(sentences) }
    // The speaker under edit, and what is in the rename field.
    var naming by remember { mutableStateOf<Int?>(null) }
    var draft by remember { mutableStateOf<String?>(null) }

    // With no assistant there is no copier, and the selection area gets no copy handler.
    val copier = remember(assistant, time, insights) {
        assistant?.let { actions ->
            ConversationCopy(
                selection,
                { current },
                time,
                if (insights) { text: String -> actions.insight(text) } else null,
                { text: String -> actions.ask(text) },
            )
        }
    }

    Box(modifier) {
        SelectionArea(
            selection,
            Modifier.fillMaxSize(),
            copier?.let { remember(it) { it::copySelection } },
        ) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize().onGloballyPositioned { listCoordinates = it },
                reverseLayout = true,
            ) {
                // Stable keys keep each row's state attached to its item as new lines arrive at
                // index 0.
                items(newestFirst, key = { it.key }) { item ->
                    ConversationRow(
                        item = item,
                        copy = copier,
                        speakers = speakers,
                        names = names,
                        recognized = recognized,
                        edits = edits,
                        assistant = assistant,
                        scope = scope,
                        focus = focus,
                        connected = connected,
                        following = following,
                        reveal = reveal,
                        agents = agents,
                        suggestions = suggestions,
                        insights = insights,
                        notes = notes,
                        noted = noted,
                        editor = editor,
                        glowing = glow,
                        onName = { speaker ->
                            draft = names[speaker]
                            naming = speaker
                        },
                    )
                }
            }
        }
        NewestButton(
            !following.pinned,
            Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            remember(follow, following, reduceMotion) {
                {
                    follow.launch { following.returnToNewest(reduceMotion) }
                    // This makes the lambda return Unit instead of the launched Job.
                    Unit
                }
            },
        )
        // A local copy of the delegated state allows the smart cast to non-null below.
        val person = naming
        if (person != null && edits != null) {
            Scrim {
                SpeakerNameSheet(
                    speaker = person,
                    name = draft ?: names[person].orEmpty(),
                    recognizeVoices = recognizeVoices,
                    voice = voices[person],
                    onDraft = { draft = it },
                    onSave = { name ->
                        scope.launch { edits.rename(person, name) }
                        naming = null
                        draft = null
                    },
                    onDismiss = {
                        naming = null
                        draft = null
                    },
                )
            }
        }
    }
}
