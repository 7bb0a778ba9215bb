package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId

/** Colors of the enclosing [ListRow], or null outside of one. */
val LocalListRowColors: ProvidableCompositionLocal<ListRowColors?> = compositionLocalOf { null }

/**
 * A selectable list row whose fill comes from [ListRowColors] for its selected and emphasized
 * state. The row's colors are provided to its content through [LocalListRowColors].
 */
@Composable
fun ListRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = true,
    element: ElementId? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val click = tracked(element, onClick)
    val colors = ListRowColors.of(Mac.colors, selected, emphasized)
    val shape = RoundedCornerShape(Radius.row)
    // Content reads these colors to match the row's fill and selection state.
    CompositionLocalProvider(LocalListRowColors provides colors) {
        // Order matters here: clip comes before background and selectable, so the fill and the
        // press indication follow the rounded shape. heightIn comes before padding, so the padding
        // counts toward the minimum height.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.background)
                // Rows take no keyboard focus of their own.
                .focusProperties { canFocus = false }
                .selectable(selected = selected, onClick = click, role = Role.RadioButton)
                .semantics { listRowEmphasized = colors.emphasized }
                .heightIn(min = ListRowDefaults.Height)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

/**
 * Semantics flag on a [ListRow] carrying whether its colors are the emphasized ones.
 */
val ListRowEmphasized = SemanticsPropertyKey<Boolean>("ListRowEmphasized")
var SemanticsPropertyReceiver.listRowEmphasized by ListRowEmphasized

/**
 * Single-line section header in the section title style, exposed as a heading.
 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Label(
        title,
        Mac.type.sectionTitle,
        Mac.colors.secondaryLabel,
        modifier
            .semantics { heading() }
            .padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
        1,
    )
}

/**
 * Calls [onClick] on a secondary-button press or a ctrl+primary press, consuming the press's
 * changes first. Primary presses without Ctrl are left untouched.
 */
fun Modifier.secondaryClick(onClick: () -> Unit): Modifier = pointerInput(onClick) {
    // The block is keyed on onClick, so passing a new lambda on each recomposition cancels and
    // restarts this loop.
    awaitPointerEventScope {
        // Runs until the pointerInput coroutine is cancelled, which happens when the modifier
        // leaves composition or its key changes.
        while (true) {
            val event = awaitPointerEvent()
            // Only presses count, so the callback fires on button down and releases are ignored.
            if (event.type == PointerEventType.Press) {
                val isRightClick = event.buttons.isSecondaryPressed
                // Ctrl+click arrives as a primary press with the Ctrl modifier held; treat it
                // the same as a right-click.
                val isCtrlClick = event.buttons.isPrimaryPressed && event.keyboardModifiers.isCtrlPressed
                // A Ctrl+right press matches both checks and still calls onClick only once.
                if (isRightClick || isCtrlClick) {
                    // Consumed before onClick so gesture detectors that wait for an unconsumed
                    // press, such as the row's selectable click, skip this one.
                    event.changes.forEach { it.consume() }
                    onClick()
                }
            }
        }
    }
}
