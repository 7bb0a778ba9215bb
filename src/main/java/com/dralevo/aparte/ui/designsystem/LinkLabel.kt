package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dralevo.aparte.core.analytics.ElementId
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// How long to wait, while hovering a link, before revealing the tooltip.
private const val LINK_TOOLTIP_DELAY_MS = 600L

/**
 * A text block that can carry links (Compose's `LinkAnnotation.Url`) and shows
 * a tooltip with the destination URL when you hover one. Drop-in for a
 * `BasicText(AnnotatedString)` that should link.
 *
 * The tooltip is a pure-compose [Popup] anchored at the pointer.
 */
@Composable
fun LinkLabel(
    text: AnnotatedString,
    style: TextStyle = Mac.type.body,
    color: Color = Mac.colors.label,
    modifier: Modifier = Modifier,
) {
    // Stays null until the first onTextLayout. The pointer loop reads this state on each event, so
    // it always hit-tests against the latest layout, even though pointerInput restarts only when
    // text changes.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    var hover by remember { mutableStateOf<Pair<String, Offset>?>(null) } // URL + local position
    var shown by remember { mutableStateOf(false) }

    // Keyed on the raw URL (not the Pair's pointer-move-fresh Offset) so the
    // dwell timer doesn't reset on every move within the link; the latest local
    // position is read at reveal time. Resets to hidden whenever the hovered URL
    // changes or clears, then waits out the delay before showing.
    val url = hover?.first
    LaunchedEffect(url) {
        shown = false
        if (url != null) {
            delay(LINK_TOOLTIP_DELAY_MS)
            shown = true
        }
    }

    // Converted with the current density. At density 2.0 this is 36 px below the pointer.
    val below = with(LocalDensity.current) { 18.dp.roundToPx() }

    // The anchor box measures the text (Popup isn't laid out in flow); the
    // tooltip floats just beneath the pointer via a Popup, so it renders
    // outside the label without clipping.
    Box(
        modifier.pointerInput(text) {
            // Any event with a position over a link sets the hovered URL;
            // Exit, or an event without a position, clears it.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val position = event.changes.firstOrNull()?.position
                    hover = if (event.type == PointerEventType.Exit || position == null) {
                        null
                    } else {
                        // If no link is under the pointer, hover is also cleared. Moving between
                        // two links changes the URL and restarts the dwell timer.
                        LinkHit.at(text, layout, position)?.let { it to position }
                    }
                }
            }
        },
    ) {
        BasicText(
            text = text,
            style = style.copy(color = color),
            onTextLayout = { layout = it },
            overflow = TextOverflow.Clip,
        )
        hover?.let { (urlHit, position) ->
            if (shown) {
                Popup(
                    offset = IntOffset(position.x.roundToInt(), position.y.roundToInt() + below),
                    properties = PopupProperties(focusable = false),
                ) {
                    // Lets tests find the tooltip inside the popup.
                    Box(Modifier.testTag("link-tooltip")) {
                        TooltipBubble(urlHit)
                    }
                }
            }
        }
    }
}

/**
 * A line of text made of [prefix] followed by a [link] pointing to [url],
 * rendered in the theme accent and shown through [LinkLabel] with its hover
 * tooltip. [element] identifies the link for click tracking.
 */
@Composable
fun LinkLine(
    prefix: String,
    link: String,
    url: String,
    modifier: Modifier = Modifier,
    style: TextStyle = Mac.type.callout,
    color: Color = Mac.colors.secondaryLabel,
    element: ElementId? = null,
) {
    val accent = Mac.colors.accent
    val track = clickTracker(element)
    // The click handler opens the link itself through the UriHandler, besides
    // tracking the click.
    val uriHandler = LocalUriHandler.current
    // Without a tracker no custom listener is attached to the link.
    val onClick = track?.let {
        // Rebuilt only when the tracker, handler or URL change, so each recomposition does not
        // create a new listener.
        remember(track, uriHandler, url) {
            LinkInteractionListener {
                track()
                // A failed open is discarded. The click has already been tracked by this point.
                runCatching { uriHandler.openUri(url) }
            }
        }
    }
    val message = buildAnnotatedString {
        append(prefix)
        // The link range runs from the end of prefix to the end of the text. For example, "See "
        // plus "docs" gives 4 until 8, so only the link text is styled and clickable.
        val start = length
        append(link)
        addLink(
            LinkAnnotation.Url(
                url = url,
                styles = TextLinkStyles(
                    style = SpanStyle(color = accent),
                    hoveredStyle = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
                ),
                linkInteractionListener = onClick,
            ),
            start,
            length,
        )
    }
    LinkLabel(message, style, color, modifier)
}
