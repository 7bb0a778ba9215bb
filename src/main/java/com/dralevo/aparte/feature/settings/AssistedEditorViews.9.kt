package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

private val ToolbarHeight: Dp = 40.dp
private val FieldChrome: Dp = 60.dp

/**
 * Content of the assisted editor's constrained box: the mode selector and undo button in a toolbar,
 * the body for the current mode below it, and the assist chat beside them when an assist is present.
 */
@Composable
private fun BoxWithConstraintsScope.AssistedEditorContent(
    lineHeight: Float,
    assist: AssistEditor?,
    state: AssistUiState,
    onProviders: () -> Unit,
    mode: EditorMode,
    demo: EditorDemo?,
    text: String,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    maxLength: Int,
    fieldTag: String?,
    focusRequester: FocusRequester?,
    description: String?,
    placeholder: String,
    modes: List<EditorMode>,
    trackers: Map<*, *>,
    localDelegate: MutableState<*>,
) {
    // Rows that fit below the toolbar, its gap and the field chrome; an unbounded box falls back to 20.
    val room = (maxHeight - ToolbarHeight - 8.dp - FieldChrome)
    // Floor of 6 rows keeps the field usable in a short box. Example: maxHeight 400dp, lineHeight
    // 20 gives room 400-40-8-60 = 292, so 14 rows.
    var lines = if (maxHeight == Dp.Infinity) 20 else (room.value / lineHeight).toInt().coerceAtLeast(6)
    // 12dp covers padding around the rows; 14 rows at 20 give 292dp. Demo and preview use this
    // height so every mode takes the same space.
    val fieldHeight = Dp(lineHeight * lines) + 12.dp

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Shares the row 3:2 with the chat; with no assist it is the only weighted child and takes
        // the full width.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(3f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(ToolbarHeight),
            ) {
                SegmentedControl(
                    options = modes.map { modeLabel(it) },
                    selectedIndex = modes.indexOf(mode),
                    onSelect = { selectMode(modes, mode, trackers, assist, localDelegate, it) },
                    modifier = Modifier.testTag("assist-mode").accessibilityGroup(AssistStrings.MODE),
                )
                Spacer(Modifier.weight(1f))
                if (state.canUndo && assist != null) {
                    PushButton(
                        text = AssistStrings.UNDO,
                        onClick = assist::undo,
                        modifier = Modifier.testTag("assist-undo"),
                        elementId = ElementId.UNDO_AI_CHANGE,
                    )
                }
            }

            // A DEMO mode without a demo falls through to the Markdown preview, not the code
            // field.
            if (mode == EditorMode.DEMO && demo != null) {
                // Keyed on Unit, so playback starts each time this branch enters composition,
                // including after switching modes away and back.
                LaunchedEffect(Unit) {
                    demo.play()
                }
                DemoView(demo, Modifier.fillMaxWidth().height(fieldHeight))
            } else if (mode == EditorMode.CODE) {
                TextArea(
                    value = text,
                    onValueChange = onChange,
                    onSubmit = onSave,
                    onCancel = onCancel,
                    maxLength = maxLength,
                    modifier = Modifier.fillMaxWidth()
                        .then(fieldTag?.let { Modifier.testTag(it) } ?: Modifier),
                    focusRequester = focusRequester,
                    description = description,
                    placeholder = placeholder,
                    minRows = lines,
                    maxRows = lines,
                    fontFamily = Mac.type.mono,
                )
            } else {
                MarkdownPreview(
                    text = text,
                    modifier = Modifier.fillMaxWidth().height(fieldHeight),
                )
            }
        }
        if (assist != null) {
            AssistChat(
                state = state,
                assist = assist,
                onProviders = onProviders,
                modifier = Modifier.weight(2f)
                    .height(fieldHeight + ToolbarHeight + 8.dp),
            )
        }
    }
}
