package com.dralevo.aparte.ui.designsystem

/** One labeled action in the text selection menu. */
data class TextMenuItem(val label: String, val onClick: () -> Unit)
