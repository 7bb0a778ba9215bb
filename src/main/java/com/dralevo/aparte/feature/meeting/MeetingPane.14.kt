package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked
import kotlinx.coroutines.CoroutineScope

/** Diameter of the round "jump to newest" button. */
private val NewestSize = 34.dp

/** The round "jump to newest" button; it only takes clicks while [visible]. */
@Composable
private fun NewestButton(visible: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = MacTheme.palette
    val theme = MacTheme.current
    // The caller's modifier places the outer Box, and the inner Box keeps the fixed size.
    Box(modifier) {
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
            .semantics { contentDescription = "Jump to newest" }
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
    speakers: List<String>,
    names: Map<String, String>,
    edits: SpeakerEdits,
    assistant: AssistantActions,
    scope: CoroutineScope,
    focus: MeetingFocus,
    glow: Long?,
    connected: Boolean,
    userScroll: NestedScrollConnection,
    reveal: (String, String) -> Unit,
    recognized: Set<String>,
    onName: (String) -> Unit,
    agents: List<String>,
    suggestions: NameSuggestions,
    onEditSuggestion: (String, String) -> Unit,
    insights: Boolean,
    notes: NoteActions,
    noted: Map<String, Boolean>,
    editor: SentenceEditor,
    onPlaced: (LayoutCoordinates) -> Unit,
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
            items(
                newestFirst,
                key = { it.key },
            ) { item -> ConversationItemContent(item, edits, suggestions, scope, onEditSuggestion, assistant, names, agents, notes, editor, speakers, onName, recognized, insights, focus, glow, reveal, connected, noted) }
        }
    }
}
