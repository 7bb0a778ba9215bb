/*
 * Makes a region of audit content selectable and copyable. AuditSelectable wraps the content in a
 * SelectionArea and handles ⌘C and ⌘A itself. It also catches right clicks and ctrl+clicks to open
 * a copy menu where the press landed. Text fields inside call typing(), which keeps a count of
 * focused fields in an AuditTyping shared through LocalAuditTyping; while that count is above
 * zero, the shortcuts let keys pass through. The same copy callback reaches descendants through
 * LocalAuditCopy.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.TextSelection
import com.dralevo.aparte.ui.designsystem.rememberTextSelection
import kotlin.math.roundToInt

/**
 * Copies text from within an [AuditSelectable]. The default does nothing.
 */
val LocalAuditCopy = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Puts a newline between parts, so parts "a" and "b" give "a\nb"; with no parts the result is
 * empty, and copySelected then skips the copy.
 */
internal fun TextSelection.copied(): String = parts.joinToString("\n") { it.text }

/**
 * A typing() field outside any AuditSelectable counts against this default instead of a
 * selectable's own counter.
 */
internal val LocalAuditTyping = staticCompositionLocalOf { AuditTyping() }

/**
 * Counts this field as typing while it has focus, so the surrounding
 * [AuditSelectable] leaves its copy shortcuts to the field.
 */
@Composable
fun Modifier.typing(): Modifier {
    val typing = LocalAuditTyping.current
    // Records whether this field has already added itself to the count, so each field adds at most
    // one.
    var held by remember { mutableStateOf(false) }
    DisposableEffect(typing) {
        // A field that leaves composition while focused gives its count back; otherwise the count
        // would stay above zero and the shortcuts would stay off for good.
        onDispose { if (held) typing.fields -= 1 }
    }
    // Only real focus changes move the count: gaining focus adds one, losing it takes one away,
    // and repeated events with the same focus state do nothing.
    return onFocusChanged { state ->
        if (state.hasFocus != held) {
            held = state.hasFocus
            typing.fields += if (held) 1 else -1
        }
    }
}

/**
 * Makes [content] selectable, with ⌘C and ⌘A shortcuts and a copy menu on a
 * right click or a ctrl+click.
 *
 * @param copy given the selected text, its parts joined by newlines.
 */
@Composable
fun AuditSelectable(
    copy: (String) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val selection = rememberTextSelection()
    val typing = remember { AuditTyping() }
    // The press position where the menu should open, or null while the menu is closed.
    var menu by remember { mutableStateOf<Offset?>(null) }

    // copy is never called with an empty string.
    val copySelected: () -> Unit = {
        val string = selection.copied()
        if (string.isNotEmpty()) {
            copy(string)
        }
    }

    Box(
        modifier.testTag("audit-selection").pointerInput(Unit) {
            // The Initial pass sees the press before the content beneath does.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Moves and releases are skipped; only presses can open the menu.
                    if (event.type != PointerEventType.Press) continue
                    val primary = event.buttons.isPrimaryPressed
                    val secondary = event.buttons.isSecondaryPressed
                    // A right click, or a primary click with ctrl held.
                    val rightClick = secondary || (primary && event.keyboardModifiers.isCtrlPressed)
                    // With nothing selected the press is left untouched and reaches the content as
                    // usual.
                    if (rightClick && !selection.isEmpty) {
                        event.changes.forEach { it.consume() }
                        // The position is in this Box's coordinates, which CopyMenu uses directly
                        // as its offset.
                        menu = event.changes.first().position
                    }
                }
            }
        },
    ) {
        SelectionArea(
            selection,
            Modifier.onPreviewKeyEvent { event ->
                // The shortcuts stand down while a field is being typed in.
                if (typing.fields > 0) return@onPreviewKeyEvent false
                // Key-ups and keys pressed without meta go on to the content unhandled.
                if (event.type != KeyEventType.KeyDown || !event.isMetaPressed) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.C -> {
                        // Returning false lets ⌘C through to other handlers when there is nothing
                        // to copy.
                        if (selection.isEmpty) return@onPreviewKeyEvent false
                        copySelected()
                        true
                    }
                    Key.A -> {
                        selection.selectAll()
                        true
                    }
                    else -> false
                }
            },
            shortcuts = false,
        ) {
            // Descendants get this selectable's own typing counter and copy callback, not the
            // defaults.
            CompositionLocalProvider(
                LocalAuditTyping provides typing,
                LocalAuditCopy provides copy,
                content = content,
            )
        }

        // The menu stays composed while a position is set; dismissing it clears the position.
        menu?.let { position ->
            CopyMenu(
                at = position,
                onDismiss = { menu = null },
                onCopy = copySelected,
            )
        }
    }
}

/**
 * A zero-size anchor at [at], so the menu opens where it was asked for.
 */
@Composable
private fun BoxScope.CopyMenu(at: Offset, onDismiss: () -> Unit, onCopy: () -> Unit) {
    // The anchor is rounded to whole pixels, so a press at (10.6, 3.2) puts it at (11, 3).
    Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }.size(0.dp)) {
        ActionMenu(
            open = true,
            items = listOf(
                MenuItem(
                    text = AuditStrings.COPY,
                    element = ElementId.AUDIT_COPY,
                    glyph = Glyph.COPY,
                ) {
                    // Reads the selection when the item is clicked, not when the menu opened.
                    onCopy()
                },
            ),
            onDismiss = onDismiss,
        )
    }
}
