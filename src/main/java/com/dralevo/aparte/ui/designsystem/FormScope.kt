package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * DSL scope for building the rows of a form.
 *
 * The scope owns a list of row closures. Each [row], [link] or [item] call appends a
 * lambda that, when invoked during composition, emits the configured row.
 */
class FormScope internal constructor() {
    /**
     * Rows are emitted in the order item, row and link are called, so call order is display order.
     */
    internal val rows = mutableListOf<@Composable () -> Unit>()

    /**
     * Adds a fully custom row; the passed [content] composable is emitted as-is.
     */
    fun item(content: @Composable () -> Unit) {
        rows.add(content)
    }

    /**
     * Adds a plain row backed by [FormRow]. The trailing [control] is rendered inside
     * a `RowScope`.
     */
    fun row(
        label: String,
        detail: String? = null,
        modifier: Modifier = Modifier,
        icon: (@Composable () -> Unit)? = null,
        below: (@Composable () -> Unit)? = null,
        control: @Composable RowScope.() -> Unit,
    ) {
        // The arguments are captured now, but FormRow runs only when the closure is invoked during
        // composition.
        rows.add {
            FormRow(label, detail, modifier, icon, below, control)
        }
    }

    /**
     * Adds a "link-style" row whose entire body is tappable. Dispatches to
     * [FormLinkRow].
     */
    fun link(
        label: String,
        modifier: Modifier = Modifier,
        icon: (@Composable () -> Unit)? = null,
        onClick: () -> Unit,
    ) {
        rows.add {
            FormLinkRow(label, onClick, modifier, icon)
        }
    }
}
