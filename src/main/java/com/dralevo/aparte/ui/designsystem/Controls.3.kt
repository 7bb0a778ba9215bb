package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

@Composable
fun LargeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    element: ElementId? = null,
) {
    val shape = CircleShape
    val fill = Mac.colors.selectedContentBackground
    val click = tracked(element, onClick)
    // focusRing comes before clip so the ring is drawn outside the pill. padding comes after
    // clickable so the whole pill takes taps, not just the label. Disabled dims the label too, to
    // 40%.
    Box(
        modifier = modifier
            .height(LargeButtonDefaults.Height)
            .alpha(if (enabled) 1f else 0.4f)
            .focusRing(shape)
            .clip(shape)
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour is derived from the fill, so it stays readable on whatever the
        // selected-content colour is.
        Label(
            text = text,
            style = Mac.type.headline,
            color = Mac.contrast.readableOn(fill),
            maxLines = 1,
        )
    }
}

@Composable
fun Switch(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
) {
    val theme = Mac.theme
    val c = theme.palette
    val shape = CircleShape
    val change = trackedFlag(element, onChange)
    // Off-state track is a faint white on dark themes and a faint black on light ones.
    val track = if (checked) {
        c.accent
    } else if (theme.dark) {
        Color.White.copy(alpha = 0.18f)
    } else {
        Color.Black.copy(alpha = 0.12f)
    }
    // The border is added only under increased contrast, with its colour derived from the current
    // track colour.
    Box(
        modifier = modifier
            .focusRing(shape)
            .size(width = 32.dp, height = 18.dp)
            .clip(shape)
            .background(track)
            .then(if (theme.contrast.increased) Modifier.border(
                theme.contrast.hairline,
                theme.contrast.border(track),
                shape
            ) else Modifier)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = change
            )
            .semantics(mergeDescendants = false) {
                // The label is never drawn, so this description is the only name screen readers
                // get.
                contentDescription = label
            }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 14dp thumb fills the 18dp track height less 2dp padding on each side. The 28dp inner
        // width leaves 14dp of travel between the off and on positions.
        Box(
            modifier = Modifier
                .size(14.dp)
                .shadow(1.dp, CircleShape)
                .background(Color.White, CircleShape),
        )
    }
}
