package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.tracked

// A tinted pill showing a label and, when a removal callback is given, a close button.
@Composable
private fun Tag(text: String, tone: Tone, onRemove: (() -> Unit)? = null) {
    // End padding drops to 4dp when a close button follows, because the 18dp box already leaves
    // about 3.5dp of space around its 11dp glyph, so the pill's edge stays visually balanced.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(AuditKit.fill(tone, 0.16f))
            .padding(start = 8.dp, end = if (onRemove != null) 4.dp else 8.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text, style = Mac.type.callout, color = AuditKit.color(tone), maxLines = 1)
        // Every tag's close button is passed through tracked with REMOVE_ATTACHMENT, whatever the
        // tag text.
        onRemove?.let { removeAction ->
            val removeAttachment = tracked(ElementId.REMOVE_ATTACHMENT, removeAction)
            // The 18dp box gives a larger click target than the 11dp glyph, and contentDescription
            // names the button for screen readers.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(role = Role.Button, onClick = removeAttachment)
                    .semantics { contentDescription = "Remove attachment" },
                contentAlignment = Alignment.Center
            ) {
                AuditGlyph(AuditIcon.CLOSE, AuditKit.color(tone), size = 11.dp)
            }
        }
    }
}
