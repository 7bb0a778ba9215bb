package com.dralevo.aparte.feature.meeting

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.LocalBubbleLabel
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.replyFill
import com.dralevo.aparte.ui.designsystem.tracked

// Formats a bubble's start time for its minute stamp.
val LocalSpeechTime =
    staticCompositionLocalOf<(Long) -> String> { MeetingStrings::speechTime }

/**
 * What transcript text copies as. `null` means the bubbles offer no "Copy message" entry.
 */
private val LocalConversationCopy = compositionLocalOf<ConversationCopy?> { null }

/**
 * Extra top padding above the lead bubble of each speaker group.
 */
private val GroupGap = 0.dp

/**
 * Corner radius shared by the bubble's clip and its Increase Contrast rim, so the two line up.
 */
private val SpeechRadius = 0.dp
/**
 * Spacing between the avatar and the bubble column.
 */
private val AvatarGap = 0.dp

/**
 * Draws one transcript bubble. `lead` marks the first bubble of a group. Only a lead bubble gets
 * the top gap, the minute stamp and the spoken speaker description, and only another speaker's
 * lead bubble shows the label.
 */
@Composable
private fun BubbleView(
    bubble: Bubble,
    lead: Boolean,
    menu: List<MenuItem>,
    editor: SentenceEditor,
    sentenceMenu: (LiveSentence) -> List<MenuItem>,
    focus: MeetingFocus,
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
    var open by remember { mutableStateOf(false) }
    // What the copier held when the menu opened.
    var selected by remember { mutableStateOf<String?>(null) }
    // Whether the bubble has any menu entries: the surface's own actions or a Copy message.
    val hasMenu = menu.isNotEmpty() || (copier != null && message.isNotEmpty())
    // The opener is rebuilt only when the copier changes. Its state writes go through delegated
    // state, so a kept lambda still updates this bubble.
    val show = tracked(
        ElementId.OPEN_CONTEXT_MENU,
        remember(copier) {
            {
                // The selection is read at click time, before the menu opens. The items are then
                // built from what was selected at that moment.
                selected = copier?.selection()
                open = true
            }
        },
    )
    // The bubble's menu: Copy message plus the surface's own actions.
    val items =
        copyMenu(
            copier,
            selected,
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
        tween(if (Mac.accessibility.reduceMotion) 0 else 400),
    )

    // The focusable, clickable anchor exists only when there is a menu to open.
    val anchor =
        if (hasMenu) {
            // Only a bubble with a menu is focusable and clickable.
            Modifier.focusRing(RoundedCornerShape(4.dp))
                .semantics {
                    contentDescription = MeetingStrings.MORE_ACTIONS
                }
                .clickable(role = Role.Button, onClick = show)
        } else {
            // A bubble with no menu gets no focus stop and no click.
            Modifier
        }

    // The bubble's context menu.
    val menus: @Composable () -> Unit = {
        ContextMenu(expanded = open, onDismissRequest = { open = false }, items = items)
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
                .semantics(mergeDescendants = true) {
                    // Follow-on bubbles announce only their text. The name and stamp are spoken
                    // once per group.
                    if (lead) {
                        // The speaker's name, prefixed with the minute stamp.
                        contentDescription =
                            (bubble.label?.let { "$time, $it" } ?: time)
                    }
                    // Screen readers hear accessibilityBody rather than the visible sentence
                    // layout.
                    text = AnnotatedString(bubble.accessibilityBody)
                },
        // Mine hugs the trailing edge, others the leading one.
        horizontalArrangement = Arrangement.spacedBy(AvatarGap, if (mine) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // My bubble uses the selection background; others use the reply fill.
        val fill = if (mine) c.selectedContentBackground else replyFill()

        val avatar: @Composable () -> Unit = {
            AvatarCell(lead, bubble, color, mine, hasMenu, show)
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
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // My own bubbles show the stamp but never a name.
                    SpeakerLabel(
                        label = if (lead && !mine) bubble.label else null,
                        time = if (lead) time else null,
                        color = color,
                        hasMenu = hasMenu,
                        onMenu = show,
                        modifier = Modifier.weight(1f),
                    )
                    chip?.invoke()
                    if (note != null) {
                        NoteMarker(note, c.secondaryLabel, onOpen = { onNote?.invoke(note) })
                    }
                    // The context menu is anchored here at the end of the label row. With a menu,
                    // this box is also the button.
                    Box(anchor) { menus() }
                }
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
                    Transcript(bubble, focus, editor, sentenceMenu, reveal, glow)
                }
            }
        }

        // Placed after the column, so my avatar sits on the trailing side.
        if (mine) avatar()
    }
}
