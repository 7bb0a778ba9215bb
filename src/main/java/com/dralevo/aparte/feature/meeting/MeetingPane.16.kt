package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.secondaryClick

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
    onNote: (Long) -> Unit,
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
                    BubbleTooltipBody(c)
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
