package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.focusRing
import kotlinx.coroutines.launch

object FloatingTranscript {
    const val LINE_HEIGHT = 22
    const val READING_ALPHA = 0.85f
    const val FOLLOW_ALPHA_STEP = 0.35f
    /**
     * Extra rows added to the visible lines when sizing the overlay.
     */
    const val FADE_LINES = 2

    /** One line per sentence, skipping sentences with no text, caption or tail. */
    fun lines(sentences: List<LiveSentence>): List<FloatingLine> = sentences.mapNotNull { sentence ->
        val text = listOf(sentence.text, sentence.caption).filter { it.isNotBlank() }.joinToString(" ")
        // A sentence with only a tail still gets a line; only fully empty ones are dropped.
        if (text.isBlank() && sentence.tail.isBlank()) return@mapNotNull null
        // A one-sentence Bubble lets the line reuse label() and colorIndex; speaker is kept only
        // for SYSTEM.
        val bubble = Bubble(
            channel = sentence.channel,
            speaker = if (sentence.channel == SourceKind.SYSTEM) sentence.speaker else null,
            sentences = listOf(sentence),
        )
        FloatingLine(
            key = sentence.key,
            speaker = label(bubble),
            channel = sentence.channel,
            colorIndex = bubble.colorIndex,
            text = text,
            tail = sentence.tail,
            final = sentence.final,
        )
    }

    /**
     * Microphone is always "you"; others fall back from person name to "P<speaker>" to the meeting
     * label.
     */
    fun label(bubble: Bubble): String = when {
        bubble.channel == SourceKind.MICROPHONE -> MeetingStrings.YOU
        else -> bubble.personName ?: bubble.speaker?.let { "P$it" } ?: MeetingStrings.MEETING
    }

    /**
     * Reading mode: every line stays at 0.85. Follow mode keeps the visible lines opaque and fades
     * each line beyond them by FOLLOW_ALPHA_STEP, down to 0.
     */
    fun alpha(distance: Int, visible: Int, following: Boolean): Float =
        if (!following) READING_ALPHA
        else when {
            // With visible 3: distance 3 gives 0.65, 4 gives 0.30, 5 clamps to 0.
            distance < visible -> 1f
            else -> (1f - (distance - visible + 1) * FOLLOW_ALPHA_STEP).coerceAtLeast(0f)
        }

    /**
     * For example, 4 visible lines give (4 + 2) * 22 = 132.
     */
    fun height(visible: Int): Int = (visible + FADE_LINES) * LINE_HEIGHT
}

/** How long a line takes to fade in once it first lands. */
private const val FADE_IN_MS = 220

/**
 * The overlay's live transcript. The newest line is drawn **last — at the bottom**, and finished
 * lines build upward from it.
 */
@Composable
fun FloatingTranscriptView(
    sentences: List<LiveSentence>,
    visible: Int,
    modifier: Modifier = Modifier,
) {
    // remember compares the key with equals, so lines are rebuilt when the sentence list changes
    // in content, not merely when the same list is passed again.
    val lines = remember(sentences) { FloatingTranscript.lines(sentences) }
    // reverseLayout puts item 0 at the bottom edge, so the list is handed over newest first.
    // asReversed gives a reversed view instead of building a new list, and it is redone only when
    // `lines` changes.
    val newestFirst = remember(lines) { lines.asReversed() }
    val listState = rememberLazyListState()
    // Follow the newest line only while the user is at the bottom reading the latest. Scroll up to
    // read earlier and the list stops following; press the live pill to jump to latest.
    val newest = lines.lastOrNull()
    // Gets the newest line's key, which is null when there are no lines.
    val pinned = rememberFollowing(listState, newest?.key)
    val scope = rememberCoroutineScope()
    val reduceTransparency = Mac.accessibility.reduceTransparency
    Box(
        modifier = modifier
            .testTag("floating-transcript")
            .fillMaxWidth()
            .height(FloatingTranscript.height(visible).dp)
            .then(
                // Without vibrancy the overlay is an opaque plate, keeping the light captions legible
                // over any bright content behind the panel.
                if (reduceTransparency) Modifier.clip(RoundedCornerShape(Radius.panel)).background(Color(0xFF1E1E1E))
                else Modifier,
            ),
    ) {
        LazyColumn(
            state = listState,
            // Reverse layout maps the newest item to the bottom edge.
            reverseLayout = true,
            // Keep lines hugging the bottom even when there are only a few — no empty band above.
            verticalArrangement = Arrangement.spacedBy(0.dp, Alignment.Bottom),
            modifier = Modifier
                .fillMaxSize()
                // Yield the live pin to any deliberate scroll.
                .nestedScroll(pinned.connection),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 2.dp),
        ) {
            // Index 0 is the newest line. While pinned, lines at index `visible` and beyond are
            // only made transparent, not removed, so they stay laid out and reappear at full alpha
            // once the user scrolls away. Example: with visible = 3 and five lines, the two oldest
            // (indices 3 and 4) are hidden.
            itemsIndexed(newestFirst, key = { _, line -> line.key }) { index, line ->
                // While following, only the newest `visible` lines are shown.
                FloatingLineView(line, alpha = if (pinned.pinned && index >= visible) 0f else 1f)
            }
        }
        // The pill appears only after following has stopped.
        if (!pinned.pinned) {
            // The lambda is remembered so LivePill gets a stable onClick. The jump runs in the
            // composition's scope, so it is cancelled if the view leaves.
            val onReturn = remember<() -> Unit>(scope, pinned) { { scope.launch { pinned.returnToNewest() } } }
            LivePill(
                onClick = onReturn,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 4.dp),
            )
        }
    }
}

/** One caption: the speaker's name in their color, then the text in white (dimmer while not final),
 *  then any dimmed tail. The whole line sits in a soft shadow unless Reduce Transparency is on, and
 *  fades in on arrival (snaps under Reduce Motion). */
@Composable
private fun FloatingLineView(line: FloatingLine, alpha: Float) {
    val theme = Mac.theme
    val c = theme.palette
    val reduceMotion = theme.accessibility.reduceMotion

    // Fade a line in when it first appears. Keyed on its identity so a single line animates exactly
    // once: starting at 0 and running to 1, or starting at 1 under Reduce Motion.
    val appear = remember(line.key) { Animatable(if (reduceMotion) 1f else 0f) }
    // Keyed on the line's identity like `appear`, so recomposing for new text on the same line
    // does not restart the fade.
    LaunchedEffect(line.key) {
        if (reduceMotion) appear.snapTo(1f) else appear.animateTo(1f, tween(FADE_IN_MS, easing = FastOutSlowInEasing))
    }
    // The speaker's name rides in their color, falling back to the accent for the microphone and a
    // neutral color otherwise. Provisional vs. final is carried by brightness, never by size.
    val nameColor = if (line.colorIndex != null) c.speakers[line.colorIndex % c.speakers.size] else if (line.channel == SourceKind.MICROPHONE) c.accent else c.secondaryLabel
    val textColor = if (line.final) Color.White else Color.White.copy(alpha = 0.72f)
    val shadow = if (theme.accessibility.reduceTransparency) null else Shadow(color = Color.Black.copy(alpha = 0.85f), offset = Offset(0f, 1f), blurRadius = 4f)
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = nameColor, fontWeight = FontWeight.SemiBold)) { append(line.speaker) }
        // Two spaces set the name apart from the caption text.
        append("  ")
        withStyle(SpanStyle(color = textColor)) { append(line.text) }
        // The tail follows dimmed; under Differentiate Without Color an ellipsis marks it as pending.
        if (line.tail.isNotBlank()) {
            // The separating space is added only when there is text before the tail, so a
            // tail-only line has no leading gap.
            if (line.text.isNotBlank()) append(" ")
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.5f))) {
                append(line.tail)
                if (theme.accessibility.differentiateWithoutColor) append("…")
            }
        }
    }
    // The spoken description carries the speaker and the main text, plus a provisional marker when
    // not final. The dimmed tail is left out.
    Label(
        text = annotated,
        style = theme.type.body.copy(shadow = shadow),
        color = Color.White,
        // A line may wrap to a second row rather than run off an edge.
        maxLines = 2,
        modifier = Modifier
            .testTag("floating-line")
            .fillMaxWidth()
            .graphicsLayer { this.alpha = alpha * appear.value }
            .semantics { contentDescription = "${line.speaker}: ${line.text}" + if (line.final) "" else " (${MeetingStrings.PROVISIONAL})" },
    )
}

/**
 * The "Live" affordance shown while the reader has scrolled up: tap to snap back to the newest line.
 * Accent-filled so it reads as actionable.
 */
@Composable
private fun LivePill(modifier: Modifier, onClick: () -> Unit) {
    val c = Mac.colors
    val shape = RoundedCornerShape(Radius.panel)
    Box(
        modifier = modifier
            .testTag("floating-live")
            .focusRing(shape)
            .clip(shape)
            .background(c.accent)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = FloatingTranscriptStrings.LIVE_DESCRIPTION }
            // Snug pad — the word's own line height drives the capsule, so it reads as a tight badge.
            .padding(horizontal = 9.dp, vertical = 2.dp),
    ) {
        Label(
            text = FloatingTranscriptStrings.LIVE,
            style = Mac.type.caption,
            color = Color.White,
            maxLines = 1,
        )
    }
}
