package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

object ChatBubbles {
    const val REPLY_INSET = 24

    /**
     * Text color in a bubble: the locally provided label color, or the theme's label color.
     */
    val label: Color
        /**
         * This reads a composition local, so it can only be used from composable code.
         */
        @Composable get() = LocalBubbleLabel.current ?: Mac.colors.label

    const val USER = "chat-user-bubble"

    const val SHARE = 0.85f
}

// Chat bubble primitives.

/**
 * CompositionLocal that carries the readable label colour for the bubble's
 * content, computed from the fill colour used inside [UserBubble].
 *
 * Consumers should read [LocalBubbleLabel.current] when it is non-null to
 * obtain the contrast-checked foreground colour instead of the environment
 * default. When null (outlined mode) the caller keeps its default colour.
 */
val LocalBubbleLabel = compositionLocalOf<Color?> { null }

/**
 * Trailing (user) bubble: right-aligned, selectedContentBackground fill,
 * ≤ 85 % of the available width. `outlined = true` switches to the
 * accent-outline variant.
 *
 * When [outlined] is false the composable provides [LocalBubbleLabel] with the
 * contrast-checked foreground colour for the fill — consumers should read
 * [LocalBubbleLabel.current] instead of using the environment default.
 */
@Composable
fun UserBubble(
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(Radius.bubble)
    val accent = Mac.colors.accent
    // The same fill drives both the background and the contrast check, so changing one without the
    // other breaks text readability.
    val fill = Mac.colors.selectedContentBackground
    // Readable text colour on the fill; only needed when the bubble is filled.
    val label = if (outlined) null else Mac.contrast.readableOn(fill)
    // BoxWithConstraints exposes maxWidth for the cap below. Full width with CenterEnd pushes
    // narrower bubbles to the trailing edge.
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Clip comes before the border or fill so both follow the rounded shape. Padding comes
        // last so the fill also covers the padded area. The width cap is 85 % of the parent, e.g.
        // 400dp gives at most 340dp.
        Column(
            modifier = Modifier
                .widthIn(max = this@BoxWithConstraints.maxWidth * ChatBubbles.SHARE)
                .testTag("chat-user-bubble")
                .clip(shape)
                .then(
                    if (outlined) Modifier.border(
                        1.5.dp,
                        accent.copy(alpha = if (Mac.contrast.increased) 1.0f else 0.75f),
                        shape,
                    )
                    else Modifier.background(fill),
                )
                .padding(horizontal = 13.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Provide readable label colour when the bubble is filled (non-outlined).
            // When outlined, null signals callers to use their default label colour.
            CompositionLocalProvider(LocalBubbleLabel provides label) {
                // Content must sit inside the provider to see the label colour. Reads outside it
                // get the null default.
                content()
            }
        }
    }
}

/**
 * Reply output: leading, full width minus trailing slack — no fill, no stroke;
 * prose plus inline media.
 */
@Composable
fun ReplyBubble(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The 24dp end padding is the trailing slack, so replies never reach the far edge. There is no
    // background, so this only positions content.
    Box(
        modifier.fillMaxWidth().padding(end = 24.dp),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/** Theme-scaled neutral fill for reply cards. */
@Composable
fun replyFill(): Color =
    if (Mac.theme.dark) {
        // The dark theme starts from a stronger base alpha (0.08 vs 0.05) before contrast scaling.
        Color.White.copy(alpha = Mac.contrast.fillAlpha(0.08f))
    } else {
        Color.Black.copy(alpha = Mac.contrast.fillAlpha(0.05f))
    }

/** A faint full-width card for structured replies (artifacts). Not a bubble. */
@Composable
fun ReplyCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(Radius.bubble),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip, then fill, then the optional border, then padding, so the border sits on the clipped
    // edge and the padding stays inside the fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(replyFill())
            .then(
                // increased contrast: hairline border in the separator colour
                if (Mac.contrast.increased)
                    Modifier.border(
                        Mac.contrast.hairline,
                        Mac.contrast.border(Mac.colors.separator),
                        shape,
                    )
                else
                    Modifier
            )
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
