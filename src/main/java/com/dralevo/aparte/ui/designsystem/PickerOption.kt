package com.dralevo.aparte.ui.designsystem

/**
 * One choice in a picker.
 *
 * [short] is the label shown in its [group]'s submenu when the options are
 * grouped; it defaults to [text].
 */
data class PickerOption(
    val text: String,
    val group: String? = null,
    val short: String = text,
    val tag: MenuTag? = null,
)
