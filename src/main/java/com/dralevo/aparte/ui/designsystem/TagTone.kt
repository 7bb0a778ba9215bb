package com.dralevo.aparte.ui.designsystem

/** Color family for a tag chip. */
enum class TagTone { PURPLE, RED, YELLOW, GREEN }
