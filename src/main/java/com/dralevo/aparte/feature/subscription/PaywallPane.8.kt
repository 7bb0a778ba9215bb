package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * When disabled, the label draws in the tertiary label colour and ignores clicks.
 */
@Composable
private fun TextAction(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
    onClick: () -> Unit,
) {
    val click = tracked(element, onClick)
    // Remembered so the same interaction source survives recomposition. With indication set to
    // null there is no press ripple, so the focus ring is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    // Single-line footnote label that behaves as a button.
    Label(
        text,
        Mac.type.footnote,
        if (enabled) Mac.colors.accent else Mac.colors.tertiaryLabel,
        modifier
            .focusRing(RoundedCornerShape(4.dp))
            .clickable(
                interactionSource = interaction, indication = null, enabled = enabled,
                role = Role.Button, onClick = click,
            ),
        1,
    )
}
