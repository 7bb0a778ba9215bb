package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** The demo pane: an optional status row with an action button, then the rendered demo text. */
@Composable
private fun DemoView(demo: EditorDemo, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (demo.message != null || demo.action != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes all spare width, which keeps the button at the trailing edge; it
                // renders empty when only an action is set.
                Label(
                    text = demo.message.orEmpty(),
                    style = Mac.type.callout,
                    color = Mac.colors.secondaryLabel,
                    modifier = Modifier.weight(1f),
                )
                // The button needs both a label and a callback, so an action without an onAction
                // still shows the row but no button.
                if (demo.action != null && demo.onAction != null) {
                    PushButton(
                        label = demo.action,
                        onClick = demo.onAction,
                        modifier = Modifier.testTag("assist-demo-action"),
                        elementId = ElementId.GENERATE_TEMPLATE_DEMO,
                    )
                }
            }
        }
        if (demo.text != null) {
            // Weight lets the preview fill the column height left below the status row.
            MarkdownPreview(
                text = demo.text,
                modifier = Modifier.fillMaxWidth().weight(1f),
                note = AssistStrings.DEMO_NOTE,
                tag = "assist-demo",
            )
        }
    }
}

/**
 * With no else branch, every new EditorMode needs a label here.
 */
private fun modeLabel(mode: EditorMode) = when (mode) {
    EditorMode.CODE -> AssistStrings.CODE
    EditorMode.PREVIEW -> AssistStrings.PREVIEW
    EditorMode.DEMO -> AssistStrings.DEMO
}
