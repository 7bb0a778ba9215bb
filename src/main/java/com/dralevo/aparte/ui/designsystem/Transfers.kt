package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** ⌘V / Ctrl+V. */
fun KeyEvent.isPaste(): Boolean =
    type == KeyEventType.KeyDown && key == Key.V && (isMetaPressed || isCtrlPressed)
