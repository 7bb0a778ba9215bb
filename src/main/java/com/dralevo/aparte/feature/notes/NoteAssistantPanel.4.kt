package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

// One tappable chat suggestion inside a bordered, rounded box.
@Composable
fun ChatSuggestion(
    text: String,
    background: Color,
    element: ElementId,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = Mac.colors
    // Clip, border and press feedback all share this shape, so fill, outline and ripple follow the
    // same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters: clip precedes background so the fill is rounded, and padding comes
    // last so the text sits inset within the border while the whole box, padding included, takes
    // taps.
    Label(
        text = text,
        style = Mac.type.callout.copy(lineHeight = 16.sp),
        color = c.label,
        modifier = modifier
            .fillMaxWidth()
            .testTag("note-suggestion")
            .clip(shape)
            .background(background)
            .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
            .pressable(shape = shape, onClick = tracked(element, onClick))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}
