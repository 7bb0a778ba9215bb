package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet

// The sheet body, deleteSheetContent(presenter), is declared elsewhere in this file.
@Composable
private fun DeleteNoteSheet(presenter: NotesPresenter) {
    Sheet(
        title = NotesStrings.DELETE_TITLE,
        onDismiss = remember(presenter) { presenter::cancelDelete },
        modifier = Modifier.testTag("note-delete"),
    ) {
        deleteSheetContent(presenter)
    }
}

@Composable
private fun DeleteNoteTracked(presenter: NotesPresenter) {
    TrackedSheet(elementId = ElementId.DELETE_NOTE) { DeleteNoteSheet(presenter) }
}

/**
 * heading() lets screen readers jump to this text as a heading.
 */
private fun Modifier.contextHeading() = semantics { heading() }

// Overflow is only tracked while the context text is collapsed.
private fun onContextTextLayout(
    expanded: MutableState<Boolean>,
    overflows: MutableState<Boolean>,
    result: TextLayoutResult,
) {
    // While expanded, overflows keeps the value from the last collapsed layout, because the
    // expanded layout's result is ignored here.
    if (!expanded.value) {
        overflows.value = result.hasVisualOverflow
    }
}

private fun Modifier.prepHeading() = semantics { heading() }

// Edit action in the prep block's header row, shown only while the context is editable.
@Composable
private fun RowScope.PrepEditAction(state: NotesUiState, presenter: NotesPresenter) {
    if (state.contextEditable) {
        PushButton(
            text = NotesStrings.EDIT,
            onClick = remember(presenter) { presenter::editPrep },
            elementId = ElementId.EDIT_PREP,
        )
    }
}

private fun onPrepTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun onContextTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun onNoteTextChange(text: MutableState<String>, value: String) {
    text.value = value
}

private fun Modifier.jumpDescription(at: String) = semantics {
    contentDescription = NotesStrings.jump(at)
}

// Draws the 2dp quote bar along the left edge, at full height.
private fun DrawScope.drawQuoteBar(bar: Color) {
    // 2.dp.toPx() uses the current density, so at density 2.5 the bar is 5px wide. The rect starts
    // at the default top-left origin.
    drawRect(bar, size = Size(2.dp.toPx(), size.height))
}
