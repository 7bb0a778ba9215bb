package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.tracked

@Composable
private fun Suggestion(text: String, enabled: Boolean, onClick: () -> Unit) {
    val tone = AuditKit.color(Tone.PURPLE)
    val click = tracked(ElementId.AUDIT_CHAT_SUGGESTION, onClick)
    // Disabled chips stay visible at 40% alpha, and clickable(enabled = false) ignores taps.
    // Padding comes after clickable, so the padded area is tappable too. In dark theme the text
    // uses a fixed light purple, while the border keeps the tone at 35% alpha.
    Label(
        text = text, style = Mac.type.callout,
        color = if (Mac.theme.dark) Color(0xFFE4C8FF) else tone,
        maxLines = 1,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .border(1.dp, tone.copy(alpha = 0.35f), CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

@Composable
private fun Answer(model: String, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background so the fill follows the rounded corners. The border reuses the
    // same shape so its outline matches.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AuditKit.card)
            .border(Mac.contrast.hairline, AuditKit.line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AuditGlyph(AuditIcon.AI, AuditKit.color(Tone.PURPLE), size = 12.dp)
            Label(
                AuditStrings.chatWho(model), style = Mac.type.subheadline,
                color = Mac.colors.secondaryLabel, maxLines = 1,
            )
        }
        // The caller's content goes below the model header row.
        content()
    }
}
