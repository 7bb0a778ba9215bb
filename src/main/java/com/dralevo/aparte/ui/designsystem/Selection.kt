package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Creates a [TextSelection] that survives recomposition.
 */
@Composable
fun rememberTextSelection(): TextSelection = remember { TextSelection() }

/**
 * A selectable, copyable text region styled in the app palette.
 *
 * [selection] carries the live selection out of the region. With [shortcuts] enabled,
 * ⌘C runs [onCopy] when the selection is not empty, and ⌘A selects everything.
 */
@Composable
fun SelectionArea(
    selection: TextSelection,
    modifier: Modifier = Modifier,
    onCopy: (() -> Unit)? = null,
    shortcuts: Boolean = true,
    content: @Composable () -> Unit,
) {
    val accent = Mac.colors.accent
    // Remembered per accent, so the selection colors are rebuilt only when the accent changes.
    // Handles use the full accent and the highlight uses it at 30% alpha.
    val colors = remember(accent) { TextSelectionColors(handleColor = accent, backgroundColor = accent.copy(alpha = 0.3f)) }
    CompositionLocalProvider(LocalTextSelectionColors provides colors) {
      WithoutTextMenu {
      val state = selection.state
      // Rebuilt only when shortcuts, onCopy or selection change, so the same lambda is reused
      // across recompositions otherwise.
      val onKey = remember(shortcuts, onCopy, selection) {
          { event: KeyEvent ->
              when {
                  // Only key-down events with Meta held are considered. Key releases and
                  // unmodified keys are left unconsumed, so typing still reaches the children.
                  !shortcuts || event.type != KeyEventType.KeyDown || !event.isMetaPressed -> false
                  event.key == Key.C -> {
                      val copy = onCopy
                      // Not consumed when there is nothing to copy.
                      if (copy == null || selection.isEmpty) {
                          false
                      } else {
                          copy()
                          true
                      }
                  }
                  // ⌘A is always consumed once shortcuts are on, even when everything is already
                  // selected.
                  event.key == Key.A -> {
                      selection.selectAll()
                      true
                  }
                  else -> false
              }
          }
      }
      // onPreviewKeyEvent runs before the children see the event, so ⌘C and ⌘A are handled here
      // first.
      SelectionContainer(
          state = state,
          modifier = modifier.onPreviewKeyEvent(onKey),
          content = content,
      )
      }
    }
}
