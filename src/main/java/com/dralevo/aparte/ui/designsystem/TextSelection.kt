package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.Stable
import androidx.compose.ui.text.AnnotatedString

/**
 * A read-only text selection controller for [Selectable] surfaces.
 *
 * This holds the stable [SelectionState]; the selection content lives inside that state, and the
 * caller-facing readings ([parts] / [isEmpty] / [isAll]) project that content. Beyond a plain
 * `SelectionState` it tracks whether the whole view was selected through [selectAll].
 */
@Stable
class TextSelection {
    /** The underlying selection state. */
    internal val state: SelectionState = SelectionState()

    // The exact text list recorded right after `selectAll()`; `isAll` is decided by comparing
    // `selectedTexts` to this.
    private var all: List<AnnotatedString>? = null

    /** The picked text flattened to [SelectedText] parts. */
    val parts: List<SelectedText>
        get() = Selectable.parts(state.selectedTexts)

    /** True when nothing is selected (no part has any text). */
    val isEmpty: Boolean get() = state.selectedTexts.all { it.isEmpty() }

    /** True when the selection still equals the one recorded by [selectAll]. */
    val isAll: Boolean get() = !isEmpty && all == state.selectedTexts

    /** Selects the entire readable view and records its whole text content. */
    fun selectAll() {
        // The record must be taken after the state selects everything, so it holds exactly the
        // list isAll later compares against.
        state.selectAll()
        // Compared by list equality, so any later change to the selection makes isAll false.
        all = state.selectedTexts
    }

    /** Clears the highlight. */
    fun clear() {
        state.clear()
        // Dropping the record keeps a later manual selection with the same text from counting as
        // select-all.
        all = null
    }
}
