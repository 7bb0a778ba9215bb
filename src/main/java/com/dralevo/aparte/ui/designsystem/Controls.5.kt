package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.analytics.ElementId

/** Simple string options. Delegates to [GroupedPicker]. */
@Composable
fun PopupPicker(
    label: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    element: ElementId? = null,
    values: List<String>? = null,
) {
    // Each string becomes a PickerOption in the same order, so selected and onSelect indices still
    // match positions in options.
    GroupedPicker(
        label = label,
        options = options.map { PickerOption(it) },
        selected = selected,
        onSelect = onSelect,
        modifier = modifier,
        element = element,
        values = values,
    )
}
