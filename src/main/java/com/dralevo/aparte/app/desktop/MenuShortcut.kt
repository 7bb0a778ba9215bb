package com.dralevo.aparte.app.desktop

import androidx.compose.ui.input.key.Key

/** A keyboard shortcut: a key plus optional modifiers. */
data class MenuShortcut(
    val key: Key,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val ctrl: Boolean = false,
)
