package com.dralevo.aparte.ui.designsystem

/**
 * A tag shown on a menu row: the text it reads and the tone it is drawn in.
 */
data class MenuTag(val text: String, val tone: TagTone)
