package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.pressable

// Step chips of a chat entry, followed by a toggle for the sent content when there is any.
@Composable
private fun FlowRowScope.StepChips(
    entry: NoteChatEntry,
    stepsOpen: MutableState<Boolean>,
    onRevealWorkspace: () -> Unit,
    palette: MacPalette,
) {
    // One chip per step, in list order; maxLines = 1 keeps each chip to a single line so the flow
    // row wraps whole chips.
    for (step in entry.steps) {
        Label(
            text = step,
            style = Mac.type.caption.copy(fontSize = 11.sp),
            color = palette.secondaryLabel,
            maxLines = 1,
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(fill2())
                    .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
    // The toggle appears only when something was sent; an entry with steps but nothing sent shows
    // chips alone.
    if (entry.sent.isNotEmpty()) {
        // One shape serves both clip and pressable, so the press feedback stays inside the clipped
        // corners.
        val shape = RoundedCornerShape(Radius.row)
        // The click lambda is remembered per stepsOpen and onRevealWorkspace, so pressable gets
        // the same callback across recompositions until one of them changes.
        Row(
            modifier =
                Modifier
                    .testTag("general-chat-sent")
                    .clip(shape)
                    .pressable(shape = shape, onClick = remember(stepsOpen, onRevealWorkspace) { { onSentClick(onRevealWorkspace, stepsOpen) } })
                    .semantics {
                        // While the steps are open, accessibility services read the toggle's state
                        // as the sent label; while closed, no such state is given.
                        stateDescription = if (stepsOpen.value) GeneralChatStrings.SENT else ""
                    }.padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(
                text = GeneralChatStrings.SENT,
                style = Mac.type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                color = palette.accent,
                maxLines = 1,
            )
            // The chevron points down while open and right while closed, following stepsOpen.
            GlyphIcon(
                glyph = if (stepsOpen.value) Glyph.CHEVRON_DOWN else Glyph.CHEVRON_RIGHT,
                tint = palette.accent,
                size = 9.dp,
            )
        }
    }
}

/** Gives a footer button its label as content description. */
internal fun footerButtonDescription(
    formed: String,
    properties: SemanticsPropertyReceiver,
) {
    properties.contentDescription = formed
}
