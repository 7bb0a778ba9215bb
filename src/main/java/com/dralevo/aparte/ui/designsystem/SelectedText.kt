package com.dralevo.aparte.ui.designsystem

/** Selected text together with the optional key of the block it came from. */
data class SelectedText(val key: String?, val text: String)
