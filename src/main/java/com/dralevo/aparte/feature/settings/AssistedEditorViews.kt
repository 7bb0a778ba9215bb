package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.clickTracker

// Height of the editor toolbar and width of the key column on the header line.

private val ToolbarHeight = 28.dp

private val HeaderKeyWidth = 96.dp

// Vertical chrome added around a text field.

private val FieldChrome = 32.dp

// Visible line counts for the editor: a default and a floor.

private const val EDITOR_LINES = 20

private const val MIN_EDITOR_LINES = 6

// Text editor with code, preview and (when a demo is given) demo modes. With an assist, the
// mode comes from the assist state; otherwise it is kept locally.

@Composable

fun AssistedEditor(
    text: String,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    maxLength: Int,
    description: String,
    assist: AssistEditor?,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    fieldTag: String? = null,
    placeholder: String? = null,
    focusRequester: FocusRequester? = null,
    demo: EditorDemo? = null,
) {
    // Without an assist, a default AssistUiState is used so the content can still read
    // assistState.
    val assistState = assist?.state?.collectAsState()?.value ?: AssistUiState()
    // Starts in CODE and survives recomposition; it is read only when assist is null.
    var local by remember { mutableStateOf(EditorMode.CODE) }
    // Demo mode is only offered when a demo is given.
    val modes = EditorMode.entries.filter { it != EditorMode.DEMO || demo != null }
    // With an assist, the assist state owns the mode and the local value is ignored.
    val chosen = if (assist != null) assistState.mode else local
    // A chosen mode that is not offered, such as DEMO without a demo, falls back to PREVIEW rather
    // than CODE.
    val mode = if (modes.contains(chosen)) chosen else EditorMode.PREVIEW
    val trackers = mapOf(
        EditorMode.CODE to clickTracker(ElementId.SHOW_EDITOR_CODE),
        EditorMode.PREVIEW to clickTracker(ElementId.SHOW_EDITOR_PREVIEW),
        EditorMode.DEMO to clickTracker(ElementId.SHOW_EDITOR_DEMO),
    )
    // Converts the mono line height to dp with the current density, so the line counts above can
    // become heights.
    val lineHeight = with(LocalDensity.current) { Mac.type.mono.lineHeight.toDp() }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        assistedEditorContent(
            lineHeight = lineHeight,
            assist = assist,
            assistState = assistState,
            onProviders = onProviders,
            mode = mode,
            demo = demo,
            text = text,
            onChange = onChange,
            onSave = onSave,
            onCancel = onCancel,
            maxLength = maxLength,
            fieldTag = fieldTag,
            focusRequester = focusRequester,
            description = description,
            placeholder = placeholder,
            modes = modes,
            trackers = trackers,
            onLocalModeChange = { local = it },
        )
    }
}
