package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LocalBubbleLabel
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.WhenWritable

/**
 * Pill-shaped chip for one attached file name. The name is kept to a single line so long names
 * cannot grow the chip's height.
 */
@Composable
private fun FileChip(name: String) {
    val c = Mac.colors
    // Inside a chat bubble, tint the chip with the bubble's own label color.
    val onBubble = LocalBubbleLabel.current
    // The background is the bubble label color at 20% alpha when inside a bubble, and the fill2()
    // fill otherwise.
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(onBubble?.copy(alpha = 0.2f) ?: fill2())
                .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text follow the same rule: the bubble label color when it is set, else the
        // theme's secondaryLabel or label color.
        GlyphIcon(Glyph.PAPERCLIP, onBubble ?: c.secondaryLabel, size = 11.dp)
        Label(name, Mac.type.caption.copy(fontSize = 11.sp), onBubble ?: c.label, maxLines = 1)
    }
}

/**
 * The panel's chat composer, shown only while AI writes are allowed.
 */
@Composable
fun ChatComposer(
    input: String,
    attached: List<PendingFile>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp),
    large: Boolean = false,
) = WhenWritable(WriteAction.AI, modifier) {
    // This body runs only through WhenWritable with WriteAction.AI.
    chatComposerContent(
        input = input,
        attached = attached,
        canAttach = canAttach,
        canSend = canSend,
        busy = busy,
        placeholder = placeholder,
        chat = chat,
        sendElement = sendElement,
        stopElement = stopElement,
        modifier = modifier,
        large = large,
    )
}
