package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.MenuItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.dralevo.aparte.core.model.NameSuggestion
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.SpeakerReview
import com.dralevo.aparte.core.session.VoiceReadiness
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.ui.assistant.FileDropArea
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.dralevo.aparte.ui.designsystem.LocalAnalytics
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.rememberTextSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.ui.designsystem.Tooltip
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dralevo.aparte.ui.designsystem.Sheet
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.dralevo.aparte.ui.designsystem.LocalBubbleLabel
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.replyFill
import com.dralevo.aparte.ui.designsystem.tracked
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Selectable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontStyle
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.statusText
import androidx.compose.runtime.MutableState
import com.dralevo.aparte.ui.designsystem.LocalMacTheme
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import androidx.compose.foundation.layout.width
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.TextInput
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke

/** Formats a speech offset in milliseconds for display. */
val LocalSpeechTime = staticCompositionLocalOf<(Long) -> String> {
  // The default used wherever no provider overrides it.
  MeetingStrings::time
}

/**
 * The copy affordances of the speech menu, supplied at the conversation root; null when the
 * surface offers none.
 *
 *  - copy: write the given text to the clipboard.
 *  - insight: hand the given text to the assistant; null while it is absent, so the menu
 *    omits the item.
 */
val LocalConversationCopy = compositionLocalOf<ConversationCopy?> { null }

const val CITED_GLOW_MS = 3_000L

private const val CITED_FADE_MS = 400
// Cited-utterance dims: the width of the cited mark, and the inset and corner radius of the pill
// drawn behind a cited row.
private val CitedMarkWidth = 3.dp
private val CitedRowInset = DpSize(width = 12.dp, height = 3.dp)
private val CitedRowRadius = 8.dp

internal val GroupGap = 10.dp

private val SpeechRadius = 20.dp
internal val AvatarSize = 28.dp
internal val AvatarGap = 10.dp

private val NewestSize = 32.dp

private const val NEWEST_FADE_MS = 150

/**
 * Puts the copy items ahead of [rest], marking the first item of [rest] so it is set apart
 * from them. Returns [rest] unchanged when there is no [copier] or nothing to copy.
 */
fun copyMenu(
  copier: ConversationCopy?,
  selected: String?,
  label: String,
  own: String?,
  keepOwn: Boolean,
  rest: List<MenuItem> = emptyList(),
): List<MenuItem> {
  if (copier == null) return rest
  val copies = buildList {
    if (selected != null) {
      add(MenuItem(MeetingStrings.COPY, element = ElementId.COPY_SELECTION) { copier.copy(selected) })
    }
    // Only offered while the consumer supplies an insight handler.
    if (selected != null) {
      copier.insight?.let { insight ->
        add(
          MenuItem(AssistantStrings.INSIGHT_SELECTION, element = ElementId.ASK_INSIGHT) {
            insight(selected)
          },
        )
      }
    }
    // Copy the whole text when nothing is selected, or alongside the selection when
    // keepOwn is set.
    if (selected == null || keepOwn) {
      // A null or blank whole text adds no item, so with no selection the menu can end up without
      // copy items.
      own
        ?.takeIf { it.isNotBlank() }
        ?.let { whole ->
          add(MenuItem(label, element = ElementId.COPY_SELECTION) { copier.copy(whole) })
        }
    }
  }
  // With no copy items, rest comes back untouched and gains no divider.
  if (copies.isEmpty()) return rest
  // Only the first item of rest gets separated, so a single divider separates the copy items
  // from the rest; an empty rest adds no divider.
  return copies + rest.mapIndexed { i, item ->
    if (i == 0) item.copy(separated = true) else item
  }
}

/**
 * Lays out, top to bottom, the optional banners and captions, then the transcript inside a file
 * drop area that takes the remaining height.
 */
@Composable
fun MeetingPane(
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
    // Remembered across recompositions and tied to this pane's composition, so work launched from
    // the review banner, the name suggestions banner or the transcript is cancelled when the pane
    // leaves the screen.
    val scope = rememberWriteScope()
    // A static local invalidates the whole content when a different formatter is passed, so
    // callers should pass a stable function reference rather than a new lambda each recomposition.
    CompositionLocalProvider(LocalSpeechTime provides time) {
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
        if (showPeople && !speakers.isNullOrEmpty() && header == null) {
            // Needs all three conditions; with zero speakers no count is shown, not "0".
            Label(
                MeetingStrings.people(speakers.orEmpty().size),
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
        // The file drop area fills the rest of the column. Dropped files go to the assistant;
        // without one the drop is refused.
        FileDropArea(
            enabled = composer?.canAttach ?: false,
            onFiles = remember(assistant) { { files: List<String> -> assistant?.dropFiles(files) ?: false } },
            modifier = Modifier.weight(1f),
        ) {
            Column(Modifier.fillMaxSize()) {
                // The transcript takes weight 1f, so it fills whatever height the composer below
                // leaves, or the whole column when there is no composer. A null composer counts as
                // disconnected, with insights off and zero requests.
                Transcript(
                    sentences,
                    cards.orEmpty(),
                    speakers.orEmpty(),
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
                    voices.orEmpty(),
                )
                // The composer row is shown only when composer state exists.
                if (composer != null) {
                    Composer(composer, assistant)
                }
            }
        }
        }
    }
    } // CompositionLocalProvider(LocalSpeechTime)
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
    suggestions: NameSuggestions?,
    insights: Boolean,
    notes: NoteActions?,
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
    val glow = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(focus) {
        // A null focus or one without a segment leaves any current glow to expire.
        val segment = focus?.segmentId ?: return@LaunchedEffect
        glow.value = segment
        // A new focus restarts this effect and cancels the pending clear, so the glow gets a fresh
        // three seconds.
        delay(CITED_GLOW_MS)
        glow.value = null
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

    val listCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Scrolls the list just far enough to bring a child fully into view.
    val reveal = remember<suspend (LayoutCoordinates) -> Unit>(list) {
        { child ->
            val parent = listCoordinates.value?.takeIf { it.isAttached && child.isAttached }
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
    val naming = remember { mutableStateOf<Int?>(null) }
    val draft = remember { mutableStateOf<String?>(null) }

    // With no assistant there is no copier, and the selection area gets no copy handler.
    val copier = remember(assistant, time, insights) {
        assistant?.let { actions ->
            ConversationCopy(
                selection,
                { current },
                time,
                if (insights) { text: String -> actions.insight(text) } else null,
                { text: String -> actions.copyText(text) },
            )
        }
    }

    Box(modifier) {
        SelectionArea(
            selection,
            Modifier.fillMaxSize(),
            copier?.let { remember(it) { it::copySelection } },
        ) {
            transcriptProvider(
                copier, newestFirst, list, speakers, names, edits, assistant, scope, focus, connected,
                following, reveal, recognized, agents, suggestions, insights, notes, noted, editor,
                glow, draft, naming, listCoordinates,
            )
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
        // A local copy of the state allows the smart cast to non-null below.
        val person = naming.value
        if (person != null && edits != null) {
            Scrim {
                nameSheetTracked(person, names, recognizeVoices, voices, scope, edits, draft, naming)
            }
        }
    }
}

@Composable
private fun NewestButton(visible: Boolean, modifier: Modifier, onClick: () -> Unit) {

    val theme = Mac.theme
    val c = theme.palette

    // Collapse the slot once the button has finished animating out, so it doesn't
    // sit as an invisible click target.
    val shown = animateFloatAsState(
        targetValue = if (visible) 1f else 0f, animationSpec = if (theme.accessibility.reduceMotion) snap() else tween(NEWEST_FADE_MS)
    )
    // The button leaves composition only when hidden and fully faded. While fading in from 0 it is
    // visible, so it still composes.
    if (shown.value == 0f && !visible) return

    Tooltip(text = MeetingStrings.NEWEST, modifier = modifier.alpha(shown.value)) {
            val line = theme.contrast.hairline
            // Modifier order matters here. The shadow comes before the clip so it isn't clipped away,
            // and the clip comes before the background so the fill is round. When not visible, clicks
            // are disabled but the button still takes up space.
            val newestModifier = Modifier
                .testTag("jump-to-newest")
                .size(NewestSize)
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(c.windowBackground)
                .border(line, theme.contrast.border(c.separator), CircleShape)
                .focusRing(CircleShape)
                .clickable(enabled = visible, role = Role.Button, onClick = tracked(ElementId.JUMP_TO_NEWEST, onClick))
                .semantics { newestButtonSemantics(this) }
            Box(modifier = newestModifier, contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.ARROW_DOWN, c.label, size = 14.dp)
            }
    }
}

/** The meeting's conversation feed: items arrive newest first and are laid
 *  out bottom-up in a reversed lazy column. */
@Composable
private fun ConversationList(
    newestFirst: List<ConversationItem>,
    list: LazyListState,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits?,
    assistant: AssistantActions?,
    scope: CoroutineScope,
    focus: MeetingFocus?,
    glow: Long?,
    connected: Boolean,
    userScroll: NestedScrollConnection,
    reveal: suspend (LayoutCoordinates) -> Unit,
    recognized: Set<Int>,
    onName: (Int) -> Unit,
    agents: List<AgentChoice>,
    suggestions: NameSuggestions?,
    onEditSuggestion: (Int, String) -> Unit,
    insights: Boolean,
    notes: NoteActions?,
    noted: Map<Long, Long>,
    editor: SentenceEditor,
    onPlaced: (LayoutCoordinates) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The side margin depends on the available width, which is why this is a
        // BoxWithConstraints.
        val pad = ConversationColumn.margin(maxWidth)
        // With reverseLayout, index 0 (the newest item) sits at the bottom. Alignment.Bottom keeps
        // a short list pinned to the bottom instead of the top. userScroll sees the nested scroll
        // deltas from drags in this list.
        LazyColumn(
            modifier = Modifier
                .testTag("live-transcript")
                .fillMaxSize()
                .onGloballyPositioned(onPlaced)
                .nestedScroll(userScroll),
            state = list,
            contentPadding = PaddingValues(horizontal = pad, vertical = 12.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
        ) {
            // Keying by item.key keeps each row's state and the scroll anchor when newer items are
            // added at index 0. Duplicate keys make LazyColumn throw.
            val content = ConversationItemContent(
                newestFirst, edits, suggestions, scope, onEditSuggestion, assistant, names, agents, notes,
                editor, speakers, onName, recognized, insights, focus, glow, reveal, connected, noted,
            )
            items(newestFirst.size, key = { newestFirst[it].key }) { index -> content.invoke(this, index) }
        }
    }
}

// The text a line hands to an agent or an insight: its final sentences, prefixed by
// the speaker, who is named from the known names on the system channel.
fun agentRequest(
    bubble: Bubble, names: Map<Int, String>, sentences: List<LiveSentence> = bubble.sentences
): String? {
    // Blank or non-final-only lines yield null, so callers offer no insight or agent items.
    val text = sentences.filter { it.final }
        .joinToString(" ") { SelectionText.sentence(it) }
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
        MenuItem(AssistantStrings.INSIGHT_SPEECH, element = ElementId.ASK_INSIGHT) {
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
                AssistantStrings.sendTo(agent.name), separated = index == 0 && separated, element = ElementId.SEND_TO_AGENT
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
    return listOf(MenuItem(NotesStrings.ADD, separated = separated, element = ElementId.ADD_NOTE_HERE) { notes.add(anchor) })
}

// One entry per other speaker, then "new person"; [element] overrides the analytics id of every entry.
private fun moveTargets(
    bubble: Bubble,
    segmentIds: List<Long>,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    scope: CoroutineScope,
    element: ElementId? = null,
): List<MenuItem> {
    // A bubble with no speaker excludes nobody, so every speaker is offered.
    val others = speakers.filter { it != bubble.speaker }
    return others.map { other ->
        MenuItem(
            text = MeetingStrings.person(other, names[other]),
            element = element ?: ElementId.MOVE_TO_SPEAKER,
            onClick = { scope.launch { edits.moveSentences(segmentIds, other) } },
        )
    } + MenuItem(
        text = MeetingStrings.NEW_PERSON,
        separated = others.isNotEmpty(),
        element = element ?: ElementId.MOVE_TO_NEW_SPEAKER,
        onClick = { scope.launch { edits.moveSentences(segmentIds, null) } },
    )
}

// Only system-audio bubbles with segments can be corrected.
internal fun correctionMenu(
    bubble: Bubble,
    segmentIds: List<Long>,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits,
    scope: CoroutineScope,
    onName: (Int) -> Unit,
    run: List<Long>? = null,
    recognized: Set<Int> = emptySet(),
): List<MenuItem> {
    if (bubble.channel == SourceKind.SYSTEM && segmentIds.isNotEmpty()) {
        val current = bubble.speaker
        val others = speakers.filter { it != current }
        return buildList {
            if (current != null) {
                add(
                    MenuItem(
                        text = MeetingStrings.nameMenu(names[current]),
                        element = ElementId.NAME_SPEAKER,
                        onClick = { onName(current) },
                    )
                )
            }
            val name = current?.let { names[it] }
            // "Not them" is offered only for a speaker that was recognized by voice and already
            // has a name.
            if (current != null && name != null && current in recognized) {
                add(
                    MenuItem(
                        text = MeetingStrings.notThem(name),
                        element = ElementId.REJECT_VOICE,
                        onClick = { scope.launch { edits.rejectVoice(current) } },
                    )
                )
            }
            // The divider sets the move entries apart from the name entries, which exist only for
            // a known speaker.
            add(
                MenuItem(
                    text = MeetingStrings.MOVE_TO,
                    separated = current != null,
                    submenu = moveTargets(bubble, segmentIds, speakers, names, edits, scope),
                )
            )
            // The run submenu moves the whole run rather than this bubble's segments, and every
            // entry reports MOVE_RUN to analytics.
            if (run != null) {
                add(
                    MenuItem(
                        text = MeetingStrings.MOVE_RUN_TO,
                        submenu = moveTargets(bubble, run, speakers, names, edits, scope, ElementId.MOVE_RUN),
                    )
                )
            }
            // Merging needs a known speaker and at least one other speaker to merge with.
            if (current != null && others.isNotEmpty()) {
                add(
                    MenuItem(
                        text = MeetingStrings.mergeWith(current, names),
                        separated = true,
                        submenu = others.map { other ->
                            MenuItem(
                                text = MeetingStrings.person(other, names[other]),
                                element = ElementId.MERGE_SPEAKERS,
                                onClick = { scope.launch { edits.mergeSpeakers(current, other) } },
                            )
                        },
                    )
                )
            }
        }
    }
    // Non-system bubbles, and bubbles with no segments, get no menu.
    return emptyList()
}

/**
 * Only system-audio sentences that were recognized, carry a name and have a speaker count.
 */
fun recognizedSpeakers(sentences: List<LiveSentence>): Set<Int> =
    sentences
        .filter { it.channel == SourceKind.SYSTEM && it.recognized && it.name != null }
        .mapNotNull { it.speaker }
        .toSet()

/**
 * toMap keeps the last pair per ordinal, so a later name wins: sentences naming speaker 2 "A" and
 * then "B" give {2: "B"}. Sentences without a speaker or a name are skipped.
 */
fun speakerNames(sentences: List<LiveSentence>): Map<Int, String> =
    sentences
        .filter { it.channel == SourceKind.SYSTEM }
        .mapNotNull { sentence ->
            sentence.speaker?.let { ordinal -> sentence.name?.let { ordinal to it } }
        }
        .toMap()

@Composable
private fun NameSheet(
    ordinal: Int,
    name: String?,
    voiceNote: String?,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    initial: String? = null,
) {
    // Reset the field whenever another speaker is being named.
    val text = remember(ordinal) { mutableStateOf(initial ?: name ?: "") }
    // Passes the text exactly as typed, so it may be empty or untrimmed.
    val save = { onSave(text.value) }
    val focus = remember { FocusRequester() }
    // Keyed on ordinal, so focus is requested again whenever a different speaker is being named.
    LaunchedEffect(ordinal) { focus.requestFocus() }
    val title = MeetingStrings.nameTitle(ordinal, name)
    Sheet(title, onCancel, Modifier.testTag("speaker-name")) {
        NameSheetBody(title, text, save, onCancel, focus, ordinal, voiceNote)
    }
}

/**
 * Draws one transcript bubble. `lead` marks the first bubble of a group. Only a lead bubble gets
 * the top gap, the minute stamp and the spoken speaker description, and only another speaker's
 * lead bubble shows the label.
 */
@Composable
internal fun BubbleView(
    bubble: Bubble,
    lead: Boolean,
    menu: List<MenuItem>,
    editor: SentenceEditor,
    sentenceMenu: (LiveSentence) -> List<MenuItem>,
    focus: MeetingFocus?,
    glow: Long? = null,
    reveal: (suspend (LayoutCoordinates) -> Unit)? = null,
    /** Optional chip shown in the bubble's label row. */
    chip: (@Composable () -> Unit)? = null,
    /** The notes marker for this bubble, when it has one. */
    note: Long? = null,
    /** Opens the note editor for the given note. */
    onNote: ((Long) -> Unit)? = null,
) {
    val theme = Mac.theme
    val c = theme.palette
    // Microphone speech counts as mine. This decides the side, the fill, the avatar order and the
    // label ink.
    val mine = bubble.channel == SourceKind.MICROPHONE

    // A bubble tints with its speaker's hue; without one, my own bubble takes the
    // accent and others the secondary label.
    val color =
        bubble.colorIndex?.let { c.speakers[it % c.speakers.size] }
            ?: if (bubble.channel == SourceKind.MICROPHONE) c.accent else c.secondaryLabel
    // The bubble's minute stamp, from its start time.
    val time = LocalSpeechTime.current(bubble.startMs)

    // Null when the surface offers no copying.
    val copier = LocalConversationCopy.current
    // What Copy message puts on the clipboard.
    val message = remember(bubble) { SelectionText.message(bubble) }
    // Whether the context menu is currently expanded.
    val open = remember { mutableStateOf(false) }
    // What the copier held when the menu opened.
    val selected = remember { mutableStateOf<String?>(null) }
    // Whether the bubble has any menu entries: the surface's own actions or a Copy message.
    val hasMenu = menu.isNotEmpty() || (copier != null && message.isNotEmpty())
    // The opener is rebuilt only when the copier changes. Its state writes go through the state
    // holders, so a kept lambda still updates this bubble.
    val show = tracked(
        ElementId.OPEN_CONTEXT_MENU,
        remember(copier) {
            {
                // The selection is read at click time, before the menu opens. The items are then
                // built from what was selected at that moment.
                bubbleViewCopyClick(copier, selected, open)
            }
        },
    )
    // The bubble's menu: Copy message plus the surface's own actions.
    val items =
        copyMenu(
            copier,
            selected.value,
            MeetingStrings.COPY_MESSAGE,
            message,
            true,
            menu,
        )

    // A cited bubble flashes an accent row; Reduce Motion makes the change instant.
    val cited = glow != null && bubble.sentences.any { it.segmentId == glow }
    // When `glow` moves away, this fades back to 0 over 400 ms instead of cutting off.
    val shine by animateFloatAsState(
        if (cited) 1f else 0f,
        tween(if (Mac.accessibility.reduceMotion) 0 else CITED_FADE_MS),
    )

    // The focusable, clickable anchor exists only when there is a menu to open.
    val anchor =
        if (hasMenu) {
            // Only a bubble with a menu is focusable and clickable.
            Modifier.focusRing(RoundedCornerShape(4.dp))
                .semantics { bubbleViewMenuDescription(this) }
                .clickable(role = Role.Button, onClick = show)
        } else {
            // A bubble with no menu gets no focus stop and no click.
            Modifier
        }

    // The bubble's context menu.
    val menus: @Composable () -> Unit = {
        bubbleViewMenu(items, open)
    }

    // The whole bubble reads as one unit to screen readers.
    Row(
        modifier =
            Modifier.then(if (lead) Modifier.padding(top = GroupGap) else Modifier).fillMaxWidth()
                .then(
                    if (shine > 0f) {
                        // Drawn while any shine remains, so the fade-out stays visible. The test
                        // tag appears only while the bubble is actually cited.
                        Modifier.citedRow(
                            c.accent.copy(
                                alpha = shine * theme.contrast.fillAlpha(
                                    if (theme.dark) .22f else .12f,
                                ),
                            ),
                            theme.contrast.increased,
                            c.accent.copy(alpha = shine),
                        ).then(if (cited) Modifier.testTag("focused-bubble") else Modifier)
                    } else {
                        Modifier
                    },
                )
                .semantics(mergeDescendants = true) { bubbleViewDescription(lead, bubble, time, this) },
        // Mine hugs the trailing edge, others the leading one.
        horizontalArrangement = Arrangement.spacedBy(AvatarGap, if (mine) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // My bubble uses the selection background; others use the reply fill.
        val fill = if (mine) c.selectedContentBackground else replyFill()

        val avatar: @Composable () -> Unit = {
            bubbleViewAvatar(lead, bubble, color, mine, hasMenu, show)
        }
        // The avatar leads others' bubbles and trails mine.
        if (!mine) avatar()

        // Without filling, the column shrinks to short text but never pushes the avatar out of the
        // row.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Label, chip and note marker stay out of text selection.
            DisableSelection {
                BubbleContent(lead, mine, color, bubble, time, c, note, onNote, hasMenu, show, anchor, chip, menus)
            }

            // The bubble hugs its text up to a width cap, with a rim under Increase Contrast.
            Column(
                modifier =
                    Modifier.widthIn(max = 560.dp)
                        .clip(RoundedCornerShape(SpeechRadius))
                        .background(fill)
                        .then(
                            if (theme.contrast.increased) Modifier.border(
                                1.dp,
                                color,
                                RoundedCornerShape(SpeechRadius),
                            ) else Modifier,
                        )
                        .padding(horizontal = 15.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // On my bubble's fill, the label ink is picked to stay readable.
                CompositionLocalProvider(
                    LocalBubbleLabel provides if (mine) theme.contrast.readableOn(fill) else null,
                ) {
                    BubbleSentences(bubble, focus, editor, sentenceMenu, reveal, glow)
                }
            }
        }

        // Placed after the column, so my avatar sits on the trailing side.
        if (mine) avatar()
    }
}

/**
 * The speaker's avatar: initials centered on a circle of the given color.
 */
@Composable
fun SpeakerAvatar(text: String, color: Color, modifier: Modifier = Modifier) {
    val theme = Mac.theme
    // Clip comes before background so the color fills only the circle; in the other order the
    // whole square box would be painted.
    Box(
        modifier
            .size(AvatarSize)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            text,
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            // Text color chosen to stay readable on the disc's color.
            theme.contrast.readableOn(color),
            maxLines = 1,
        )
    }
}

/** Marker for an utterance that has a note; shows nothing when there is none. */
@Composable
private fun NoteMarker(note: Long?, onNote: ((Long) -> Unit)?, modifier: Modifier = Modifier) {
    // Returning early emits nothing at all, so an utterance without a note takes no space for the
    // marker.
    if (note == null) return
    Tooltip(NotesStrings.SHOW, modifier.testTag("note-marker")) {
        // The null check above smart-casts note, so the click hands onNote a non-null id.
        NoteMarkerContent(onNote, note)
    }
}

@Composable
private fun SentenceLine(
    sentence: LiveSentence,
    editor: SentenceEditor,
    menu: List<MenuItem>,
    focusRequest: Long?,
    reveal: (suspend (LayoutCoordinates) -> Unit)?,
    highlighted: Boolean,
) {
    val colors = Mac.colors
    val accessibility = Mac.accessibility
    val copier = LocalConversationCopy.current
    val own = SelectionText.sentence(sentence)

    // Whether this row's overflow menu is open.
    val open = remember { mutableStateOf(false) }
    // The current selection on this row, offered by the copy menu.
    val selected = remember { mutableStateOf<String?>(null) }

    // The menu is offered when there are row actions, or when a copier exists and the sentence has
    // text to copy.
    val hasMenu = menu.isNotEmpty() || (copier != null && own.isNotEmpty())
    val contextMenu = copyMenu(copier, selected.value, MeetingStrings.COPY_SENTENCE, own, false, menu)

    // Brings the row into view whenever a new focus request arrives.
    val rowBringIntoView = remember { BringIntoViewRequester() }
    val rowCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    LaunchedEffect(focusRequest) {
        // A null request means nothing to focus. The effect restarts only when the value changes,
        // so repeating the same value does not scroll again.
        if (focusRequest == null) return@LaunchedEffect
        if (accessibility.reduceMotion && reveal != null) {
            // Wait a frame so the row's coordinates are current, then let the
            // caller reveal it without the animated scroll.
            withFrameNanos {}
            // If the row has not been positioned yet, nothing is revealed for this request.
            rowCoordinates.value?.let { reveal(it) }
        } else {
            rowBringIntoView.bringIntoView()
        }
    }

    // Inside a bubble, the tail takes the bubble's label colour at reduced alpha.
    val bubbleLabel = LocalBubbleLabel.current
    val tailColor = bubbleLabel?.copy(alpha = 0.7f) ?: colors.tertiaryLabel
    val committed = sentence.text
    val live = sentence.caption
    val tail = sentence.tail
    val strip = accessibility.differentiateWithoutColor
    // The annotated line is rebuilt only when one of these four keys changes. Otherwise the
    // remembered value is reused across recompositions.
    val line = remember(committed, live, tail, strip) {
        val sentenceKey = SelectionText.sentenceKey(sentence)
        Selectable.text(sentenceKey, buildAnnotatedString {
            // A single run, so the confirmed text, the stable caption and the
            // live tail read as one sentence rather than three paragraphs.
            append(listOf(committed, live).filter { it.isNotBlank() }.joinToString(" "))
            // The still-forming tail is muted; without colour differentiation an
            // ellipsis marks it as well.
            if (tail.isNotBlank()) {
                // The builder's length is non-zero only when the committed text or the caption
                // produced something, so the tail never starts with a space. For example, "Hi" +
                // "" + "there" gives "Hi there", and "" + "" + "there" gives "there".
                if (length > 0) append(" ")
                withStyle(SpanStyle(color = tailColor)) {
                    append(tail)
                    if (strip) append("\u2026")
                }
            }
        })
    }

    // A draft applies only to the row whose key matches. Every other row keeps its normal display.
    val editing = editor.draft?.takeIf { it.key == sentence.key }

    Box(
        modifier = Modifier
            .bringIntoViewRequester(rowBringIntoView)
            .onGloballyPositioned { SentenceLineCoordinates(rowCoordinates, it) },
        contentAlignment = Alignment.TopStart,
    ) {
        if (editing != null) {
            SentenceEditField(editing, editor::save, editor::cancel)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    // Only a final sentence is selectable.
                    SelectableIf(enabled = sentence.final) {
                        SentenceLineContent(sentence, line, highlighted, hasMenu, copier, selected, open)
                    }
                    EditedMark(sentence)
                }
                SentenceStatus(sentence.key, editor)
            }
        }

        ActionMenu(open.value, contextMenu, { open.value = false })
    }
}

// Shows the content with text selection enabled, or with selection disabled.
@Composable
private fun SelectableIf(enabled: Boolean, content: @Composable () -> Unit) {
    if (enabled) content() else DisableSelection(content)
}

// Draws one sentence of the live transcript with its highlight and menu.
@Composable
private fun SentenceText(
    sentence: LiveSentence,
    text: AnnotatedString,
    highlighted: Boolean,
    hasMenu: Boolean,
    modifier: Modifier = Modifier,
    onMenu: () -> Unit,
) {
    val c = Mac.colors
    val accessibility = Mac.accessibility
    val onBubble = LocalBubbleLabel.current
    // When the user asks not to rely on color alone, sentences that are not
    // final yet are also set in italic.
    val style =
        if (!sentence.final && accessibility.differentiateWithoutColor) {
            Mac.type.body.copy(fontStyle = FontStyle.Italic)
        } else {
            Mac.type.body
        }
    // Unfinished sentences are dimmed: 80% of the bubble color inside a bubble, otherwise the
    // secondary label color.
    val textColor: Color =
        if (sentence.final) {
            onBubble ?: c.label
        } else if (onBubble != null) {
            onBubble.copy(alpha = 0.8f)
        } else {
            c.secondaryLabel
        }
    // Inside a bubble the highlight is tinted from the bubble color, elsewhere from the accent.
    // When color alone must not carry meaning, a cited mark is also drawn.
    val focusModifier =
        if (highlighted) {
            Modifier
                .background(
                    color = if (onBubble != null) onBubble.copy(alpha = 0.25f) else c.accent.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(4.dp),
                ).then(if (accessibility.differentiateWithoutColor) Modifier.citedMark(c.accent) else Modifier)
                .testTag("focused-sentence")
        } else {
            Modifier
        }
    // Secondary click is attached only when a menu exists.
    val menuModifier = if (hasMenu) Modifier.secondaryClick(onClick = onMenu) else Modifier
    Label(
        text = text,
        style = style,
        color = textColor,
        modifier =
            modifier
                .then(focusModifier)
                .then(menuModifier)
                .semantics { SentenceProvisionalSemantics(sentence, this) },
    )
}

@Composable
private fun SensitiveBanner(sentences: List<LiveSentence>) {
    // Recomputed only when the sentence list changes. With no alert the banner, including its
    // divider, is not drawn at all.
    val alert = remember(sentences) { SensitiveTopics.latest(sentences) } ?: return
    // Key of the alert the user already acknowledged; it stays hidden until a different one appears.
    val dismissed = remember { mutableStateOf<String?>(null) }
    // A dismissed alert stays hidden across later recompositions, but a newer alert with a
    // different key shows the banner again.
    if (dismissed.value == alert.first) return
    val c = Mac.colors
    Row(
        modifier = Modifier
            .testTag("sensitive-alert")
            .fillMaxWidth()
            .background(c.windowBackground)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Takes the remaining width so the button keeps its natural size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Heading(
                statusText(
                    StatusKind.WARNING,
                    InterviewStrings.SENSITIVE_TITLE,
                    Mac.accessibility.differentiateWithoutColor,
                ),
                style = Mac.type.body,
                color = c.label,
            )
            Label(InterviewStrings.sensitiveBody(alert.second), style = Mac.type.caption, color = c.secondaryLabel)
        }
        // Stores the key of the alert shown now, not of any later one.
        PushButton(
            InterviewStrings.SENSITIVE_OK,
            onClick = { SensitiveBannerAlert(alert, dismissed) },
            element = ElementId.DISMISS_SENSITIVE_ALERT,
        )
    }
    HorizontalDivider()
}

/**
 * Where the speaker-name pass stands, with Accept All while names are suggested and a dismiss
 * once the pass has finished.
 */
@Composable
private fun SuggestionBanner(suggestions: NameSuggestions, edits: SpeakerEdits?, scope: CoroutineScope) {
    val status = suggestions.status ?: return
    val c = Mac.colors
    Row(
        modifier = Modifier
            .testTag(SuggestionTags.BANNER)
            .fillMaxWidth()
            .background(c.windowBackground)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Label(SuggestionStrings.status(status), Mac.type.body, c.label, Modifier.weight(1f))
        if (edits != null && suggestions.byPerson.isNotEmpty()) {
            PushButton(
                SuggestionStrings.ACCEPT_ALL,
                onClick = { scope.launch { suggestions.byPerson.forEach { (person, it) -> edits.nameSpeaker(person, it.name) } } },
                modifier = Modifier.testTag(SuggestionTags.ACCEPT_ALL),
            )
        }
        if (status != NamingStatus.Running) {
            PushButton(SuggestionStrings.DISMISS, onClick = suggestions.onDismiss, prominent = true)
        }
    }
}

/** The suggested name beside a speaker, opening [items] to accept, edit or reject it. */
@Composable
internal fun SuggestionChip(suggestion: NameSuggestion, items: List<MenuItem>) {
    val open = remember { mutableStateOf(false) }
    Tooltip(SuggestionStrings.tip(suggestion)) {
        Box {
            Label(
                SuggestionStrings.chip(suggestion),
                Mac.type.caption,
                Mac.colors.accent,
                Modifier
                    .testTag(SuggestionTags.CHIP)
                    .focusRing(RoundedCornerShape(4.dp))
                    .clickable(role = Role.Button) { open.value = true },
                maxLines = 1,
            )
            ActionMenu(open.value, items, { open.value = false })
        }
    }
}

/** Accept, edit or reject the name suggested for speaker [person]. */
internal fun suggestionItems(
    person: Int,
    suggestion: NameSuggestion,
    edits: SpeakerEdits,
    scope: CoroutineScope,
    onEdit: (Int, String) -> Unit,
    onReject: (Int) -> Unit,
): List<MenuItem> = listOf(
    MenuItem(SuggestionStrings.accept(suggestion.name), element = ElementId.NAME_SPEAKER) {
        scope.launch { edits.nameSpeaker(person, suggestion.name) }
    },
    MenuItem(SuggestionStrings.EDIT) { onEdit(person, suggestion.name) },
    MenuItem(SuggestionStrings.reject(suggestion.name)) { onReject(person) },
)

@Composable
private fun ReviewBanner(
    review: SpeakerReview,
    corrections: SpeakerCorrections?,
    scope: CoroutineScope,
) {
    val c = Mac.colors
    // Plain remember keeps the menu state across recompositions, but it is lost when the banner
    // leaves composition.
    var picking by remember { mutableStateOf(false) }
    Row(
        Modifier
            .testTag("speaker-review")
            .fillMaxWidth()
            .background(c.windowBackground)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 gives the text all leftover width, so the buttons keep their natural size.
        Column(Modifier.weight(1f)) {
            Heading(
                text = MeetingStrings.reviewTitle(review.count),
                style = Mac.type.body,
                color = c.label,
                maxLines = 1,
            )
            if (review.renumbered) Label(MeetingStrings.RENUMBERED, Mac.type.caption, c.secondaryLabel, maxLines = 1)
            // The fewer-than-requested line appears only when a count was requested and it differs
            // from the detected one.
            review.requested?.let { wanted ->
                if (wanted != review.count) {
                    Label(
                        MeetingStrings.fewerThanRequested(wanted, review.count),
                        Mac.type.caption,
                        c.secondaryLabel,
                        maxLines = 1,
                    )
                }
            }
        }
        // With no corrections the banner only informs, showing neither the correct nor the dismiss
        // button.
        if (corrections != null) {
            Box {
                // The content description replaces the visible text, so screen readers hear the
                // label without the ▾ glyph.
                PushButton(
                    text = MeetingStrings.CORRECT_COUNT + "  ▾",
                    onClick = { picking = true },
                    modifier = Modifier.semantics { contentDescription = MeetingStrings.CORRECT_COUNT },
                    element = ElementId.CORRECT_SPEAKER_COUNT,
                )
                // Offers counts 1 to 10 and checks the current one. Each pick launches correct(n)
                // in the caller's scope rather than blocking the click.
                ActionMenu(
                    open = picking,
                    items = (1..10).map { n ->
                        MenuItem(
                            text = MeetingStrings.people(n),
                            checked = n == review.count,
                            onClick = { scope.launch { corrections.correctSpeakerCount(n) } },
                        )
                    },
                    onDismiss = { picking = false },
                )
            }
            PushButton(
                text = MeetingStrings.DISMISS,
                onClick = { scope.launch { corrections.dismissReview() } },
                prominent = true,
                element = ElementId.DISMISS_SPEAKER_REVIEW,
            )
        }
    }
}

/**
 * Provides the conversation copier and the reading-type theme to the transcript's
 * conversation list.
 */
@Composable
private fun transcriptProvider(
    copier: ConversationCopy?,
    newestFirst: List<ConversationItem>,
    list: LazyListState,
    speakers: List<Int>,
    names: Map<Int, String>,
    edits: SpeakerEdits?,
    assistant: AssistantActions?,
    scope: CoroutineScope,
    focus: MeetingFocus?,
    connected: Boolean,
    following: Following,
    reveal: suspend (LayoutCoordinates) -> Unit,
    recognized: Set<Int>,
    agents: List<AgentChoice>,
    suggestions: NameSuggestions?,
    insights: Boolean,
    notes: NoteActions?,
    noted: Map<Long, Long>,
    editor: SentenceEditor,
    glow: MutableState<Long?>,
    draft: MutableState<String?>,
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
      val glowValue = glow.value
      val connection = following.connection
      // Remembered per name list so the callbacks stay stable across recompositions. Picking a
      // speaker opens the naming sheet with the known name.
      val onSpeakerPicked = remember(names) {
        { person: Int ->
          draft.value = names[person]
          naming.value = person
        }
      }
      // Editing a suggestion opens the same sheet with the suggested name.
      val onSpeakerNamed = remember {
        { person: Int, name: String ->
          draft.value = name
          naming.value = person
        }
      }
      // Has no keys, so placements are always written into the first listCoordinates state passed
      // in.
      val onListPlaced = remember {
        { coordinates: LayoutCoordinates -> listCoordinates.value = coordinates }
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
    voices: Map<Int, VoiceReadiness>,
    scope: CoroutineScope,
    edits: SpeakerEdits,
    draft: MutableState<String?>,
    naming: MutableState<Int?>,
) {
    // Wraps the sheet so it is tracked as SAVE_NAME.
    TrackedSheet(ElementId.SAVE_NAME) {
        NameSheet(
          ordinal = person,
          name = names[person],
          voiceNote = MeetingStrings.voiceNote(recognizeVoices, voices, person),
          initial = draft.value,
          onSave = remember(scope, edits, person) { { name: String ->
            naming.value = null
            draft.value = null
            // Runs in the caller's scope, so the save can outlive this sheet leaving composition.
            scope.launch { edits.nameSpeaker(person, name) }
          } },
          onCancel = remember {
            {
              naming.value = null
              draft.value = null
            }
          },
        )
    }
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

/** The naming sheet's body: title, name field, detail line, an optional voice note, and
 *  Cancel / Save buttons. */
@Composable
private fun NameSheetBody(
    title: String,
    text: MutableState<String>,
    save: () -> Unit,
    onCancel: () -> Unit,
    focus: FocusRequester,
    ordinal: Int,
    voiceNote: String?,
) {
    Heading(title, Mac.type.headline)
    // Committing the field saves and dismissing it cancels. These are the same actions as the Save
    // and Cancel buttons, so both paths end the sheet the same way.
    TextInput(
        value = text.value,
        onValueChange = { text.value = it },
        onSubmit = save,
        onCancel = onCancel,
        modifier = Modifier.fillMaxWidth(),
        focusRequester = focus,
        placeholder = MeetingStrings.NAME_FIELD,
        // The speaker's ordinal label as the spoken description.
        description = MeetingStrings.person(ordinal),
    )
    Label(
        MeetingStrings.NAME_DETAIL,
        Mac.type.caption,
        color = Mac.colors.secondaryLabel,
    )
    if (voiceNote != null) {
        Label(
            voiceNote,
            Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.testTag("speaker-voice-note"),
        )
    }
    // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp between them,
    // rather than spreading them across the full width.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Cancel comes first, so Save, the primary button, sits rightmost.
        PushButton(MeetingStrings.CANCEL, onClick = onCancel, element = ElementId.CANCEL)
        PushButton(
            MeetingStrings.NAME_SAVE,
            onClick = save,
            prominent = true,
            element = ElementId.SAVE_NAME,
        )
    }
}

/** Keeps the copier's current selection, then opens the bubble's menu. */
private fun bubbleViewCopyClick(
    copier: ConversationCopy?,
    selected: MutableState<String?>,
    open: MutableState<Boolean>,
) {
    // The selection is read before the menu opens, so the menu works on the text selected at the
    // moment of the click. It is null when there is no copier.
    selected.value = copier?.selected()
    // This is the same state that bubbleViewMenu reads and that its dismiss sets back to false.
    open.value = true
}

/** Names the sentence menu for accessibility. */
private fun bubbleViewMenuDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = MeetingStrings.SENTENCE_MENU
}

/** A sentence's action menu; dismissing it closes the menu. */
@Composable
private fun bubbleViewMenu(items: List<MenuItem>, open: MutableState<Boolean>) {
    // Visibility comes only from open, so the menu shows whenever that state is true and hides
    // once dismiss clears it.
    ActionMenu(open = open.value, items = items, onDismiss = { open.value = false })
}

/**
 * One bubble's accessibility description: speaker, time and sentences spoken.
 */
private fun bubbleViewDescription(
    lead: Boolean,
    bubble: Bubble,
    time: String,
    semantics: SemanticsPropertyReceiver,
) {
    // A lead bubble and a continuation are described with different strings.
    semantics.contentDescription =
        if (lead) MeetingStrings.bubble(bubble.spokenName, time, bubble.sentences)
        else MeetingStrings.continuation(bubble.spokenName, time, bubble.sentences)
}

/**
 * A lead bubble's speaker avatar, with a secondary click opening the menu where there is one.
 * A continuation keeps the avatar's width so the bubbles stay aligned.
 */
@Composable
private fun bubbleViewAvatar(
    lead: Boolean,
    bubble: Bubble,
    color: Color,
    mine: Boolean,
    hasMenu: Boolean,
    show: () -> Unit,
) {
    if (lead) {
        DisableSelection {
            // The avatar is not part of the selectable text.
            SpeakerAvatar(
                text = bubble.badge,
                color = color,
                modifier = Modifier
                    .testTag(if (mine) "my-speaker-avatar" else "speaker-avatar")
                    .then(if (hasMenu) Modifier.secondaryClick(show) else Modifier),
            )
        }
    } else {
        // Only a width is given, so this spacer holds the avatar's column without adding height of
        // its own.
        Box(Modifier.width(AvatarSize))
    }
}

/** A small waveform glyph in the tertiary label colour. */
@Composable
private fun bubbleViewWaveform(c: MacPalette) {
    GlyphIcon(
        Glyph.WAVEFORM,
        tint = c.tertiaryLabel,
        size = 12.dp,
    )
}

// Draws the header of a single speaker bubble: the name badge, optional recognition
// tooltip, chip, timestamp and note marker, laid out differently for a leading
// bubble and a continuation bubble.
@Composable
private fun BubbleContent(
    lead: Boolean,
    mine: Boolean,
    color: Color,
    bubble: Bubble,
    time: String,
    c: MacPalette,
    note: Long?,
    onNote: ((Long) -> Unit)?,
    hasMenu: Boolean,
    show: () -> Unit,
    anchor: Modifier,
    chip: (@Composable () -> Unit)?,
    menus: @Composable () -> Unit,
) {
    // The right-click handler is attached only when a menu exists, so bubbles without one ignore
    // secondary clicks.
    val act = if (hasMenu) Modifier.secondaryClick(show) else Modifier
    if (lead) {
        // The row aligns to the top, and the tooltip and note marker re-center themselves
        // individually.
        Row(
            act.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box {
                // Your own bubble uses the palette label color and a separate test tag, while
                // other speakers use their assigned color.
                Label(
                    bubble.name,
                    Mac.type.caption.copy(fontWeight = FontWeight.SemiBold),
                    if (mine) c.label else color,
                    anchor.testTag(if (mine) "my-speaker-badge" else "speaker-badge"),
                    1,
                )
                // Right-click: popups attach to THIS inline box (a Box() in the
                // enclosing Row hugs content), sitting just under the badge.
                menus()
            }
            if (bubble.recognized) {
                // Shown only for speakers that were recognized.
                Tooltip(
                    MeetingStrings.RECOGNIZED_TIP,
                    Modifier
                        .testTag("speaker-recognized")
                        .align(Alignment.CenterVertically),
                ) {
                    bubbleViewWaveform(c)
                }
            }
            chip?.invoke()
            Label(time, Mac.type.caption, c.tertiaryLabel, maxLines = 1)
            NoteMarker(
                note,
                onNote,
                Modifier.align(Alignment.CenterVertically),
            )
        }
    } else {
        Row(
            Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Continuation bubbles take right-clicks only on the timestamp box, while lead bubbles
            // take them across the whole header row.
            Box(act) {
                // With no name badge here, the timestamp carries the anchor, so popups sit under
                // the time instead.
                Label(
                    time,
                    Mac.type.caption,
                    c.tertiaryLabel,
                    Modifier.testTag("speech-continuation").then(anchor),
                    1,
                )
                menus()
            }
            // No align modifier is needed because this row already centers vertically.
            NoteMarker(note, onNote)
        }
    }
}

/** One bubble's sentence stack. Only the focused sentence receives the focus request, and
 *  it is highlighted when it is also the glowing sentence. */
@Composable
private fun BubbleSentences(
    bubble: Bubble,
    focus: MeetingFocus?,
    editor: SentenceEditor,
    sentenceMenu: (LiveSentence) -> List<MenuItem>,
    reveal: (suspend (LayoutCoordinates) -> Unit)?,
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
private fun NoteMarkerContent(onNote: ((Long) -> Unit)?, note: Long) {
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
                            onClick = tracked(ElementId.SHOW_NOTE, open),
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
        onMenu = tracked(
            ElementId.OPEN_CONTEXT_MENU,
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

/** Cited mark: a full-height vertical bar against the left edge. */
private fun Modifier.citedMark(color: Color): Modifier = drawBehind {
    // Fixed 3dp wide whatever the row width; only the height follows the row.
    drawRect(color = color, topLeft = Offset.Zero, size = Size(CitedMarkWidth.toPx(), size.height))
}

/** Inset pill behind a cited row: a fill plus, when [outlined] is set, a 1dp outline. */
private fun Modifier.citedRow(fill: Color, outlined: Boolean, outline: Color): Modifier = drawBehind {
    val dx = CitedRowInset.width.toPx()
    val dy = CitedRowInset.height.toPx()
    // The pill extends past the row bounds by the inset on every side.
    val topLeft = Offset(-dx, -dy)
    // At density 2, a 200x40px row gives dx=8, dy=4 and a 216x48px pill. drawBehind does not clip,
    // so this overflow can paint over neighbouring rows.
    val pillSize = Size(size.width + dx * 2, size.height + dy * 2)
    val radius = CornerRadius(CitedRowRadius.toPx())
    drawRoundRect(color = fill, topLeft = topLeft, size = pillSize, cornerRadius = radius)
    // Drawn after the fill so the outline stays on top; the stroke is centred on the pill edge.
    if (outlined) {
        drawRoundRect(
            color = outline,
            topLeft = topLeft,
            size = pillSize,
            cornerRadius = radius,
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}
