package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * A focusable [Popup] covering the whole window with a flat translucent backdrop, centring
 * [content] with some padding. Dismiss requests are ignored.
 */
@Composable
fun Scrim(content: @Composable () -> Unit) {
    // Back press and outside clicks are disabled and onDismissRequest does nothing, so only the
    // content itself, such as a sheet's Escape handler or buttons, can close it.
    Popup(
        popupPositionProvider = WindowCover,
        onDismissRequest = {},
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            // Keeps at least 24 dp between the content and the window edges.
            Box(Modifier.padding(24.dp)) { content() }
        }
    }
}

/**
 * A dialog card: a keyboard-trapped [Column] that takes focus once shown, closes on Escape and,
 * when [actions] are given, pins them in a row below scrolling [content].
 */
@Composable
fun Sheet(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // One shape drives shadow, clip and background, so the shadow follows the clipped corners.
    val shape = RoundedCornerShape(10.dp)
    // Remembered so the effect and the modifier refer to the same requester across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Set from hasFocus, so it is true while the card or anything inside it holds focus; the
    // delayed request below then leaves a focused child alone.
    var moved by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once when the sheet enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Wait a frame, then take focus unless something inside the sheet (e.g. a TextField)
        // already holds it.
        withFrameNanos { }
        // runCatching keeps a failed focus request from throwing out of the effect; the sheet
        // still shows, just without focus.
        if (!moved) runCatching { focusRequester.requestFocus() }
    }
    // Escape closes the sheet; focus is trapped inside the card (focusGroup +
    // focusProperties.onExit cancel) so Tab can't leave it.
    Column(
        modifier
            .accessibilityGroup(title)
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onDismiss(); true } else false
            }
            .onFocusChanged { moved = it.hasFocus }
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .focusRequester(focusRequester)
            .focusable()
            .widthIn(min = 360.dp, max = 460.dp)
            .shadow(elevation = 16.dp, shape = shape)
            .clip(shape)
            .background(Mac.colors.windowBackground)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (actions == null) {
            content()
        } else {
            // With [actions], the content scrolls in a weighted column (tag "sheet-body") and
            // the action row stays pinned below it (tag "sheet-actions").
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).testTag("sheet-body"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) { content() }
            // The body's weight(1f, fill = false) lets it shrink and scroll when height runs
            // short, so this row stays visible instead of being pushed out.
            Row(
                Modifier.fillMaxWidth().testTag("sheet-actions"),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
        }
    }
}
