package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import java.awt.Cursor

// Horizontal resize cursor shown while hovering a resize handle.
private val HorizontalResize: PointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

/**
 * overrideDescendants keeps the resize cursor even over children that set their own icon.
 */
internal fun Modifier.resizeCursor(): Modifier = pointerHoverIcon(HorizontalResize, overrideDescendants = true)
