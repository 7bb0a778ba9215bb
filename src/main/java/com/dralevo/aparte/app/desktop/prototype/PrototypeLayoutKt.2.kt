package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * Emits two sibling rows with no wrapping container, so the caller's layout decides how the
 * icon-and-text row and the button row are stacked.
 */
@Composable
private fun AskSheet(state: PrototypeState) {
    val colors = Mac.colors
    val type = Mac.type
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.purple),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, Color.White, size = 20.dp) }
        // A fixed width keeps the message wrapping at the same width whatever the sheet width is.
        Column(
            modifier = Modifier.width(SHEET_TEXT_WIDTH),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Heading(text = PrototypeStrings.ASK_TITLE, style = type.headline)
            Label(text = PrototypeStrings.ASK_MESSAGE, style = type.body, color = colors.secondaryLabel)
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        // Button actions are bound references to the state, cached per state instance.
        val onCancel = remember(state) { state::cancelAsk }
        PushButton(RecorderStrings.CANCEL, onClick = onCancel)
        // The weighted spacer takes all leftover width, pushing Cancel to the left edge and the
        // other two buttons to the right.
        Spacer(Modifier.weight(1f))
        val onRecordNow = remember(state) { state::recordNow }
        // Tests find these buttons by their test tags, so renaming a tag breaks those lookups.
        PushButton(
            PrototypeStrings.RECORD_NOW,
            onClick = onRecordNow,
            modifier = Modifier.testTag("proto-record-now"),
        )
        val onPrepare = remember(state) { state::prepare }
        PushButton(
            PrototypeStrings.PREPARE_BUTTON,
            onClick = onPrepare,
            modifier = Modifier.testTag("proto-confirm"),
            default = true,
        )
    }
}
