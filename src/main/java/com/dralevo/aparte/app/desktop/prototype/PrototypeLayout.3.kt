package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton

// Row of recording controls: pause and stop buttons while recording,
// otherwise a new-meeting button.
@Composable
private fun Controls(state: PrototypeState) {
    val c = Mac.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exactly one branch renders, so the new-meeting button never shows while recording, and
        // pause and stop show only during a recording.
        if (state.recording) {
            ToolbarButton(
                glyph = Glyph.PAUSE,
                desc = RecorderStrings.PAUSE,
                onClick = {},
                tint = c.orange,
                iconOnly = true,
            )
            // The test tag lets Compose UI tests locate this button. Tests that reference the tag
            // string depend on it staying unchanged.
            ToolbarButton(
                glyph = Glyph.STOP,
                desc = RecorderStrings.STOP,
                onClick = state::stopRecording,
                tint = c.red,
                iconOnly = true,
                modifier = Modifier.testTag("proto-stop"),
            )
        } else {
            // Tagged "proto-new-recording" so UI tests can find it. This button is the only
            // control shown when not recording.
            ToolbarButton(
                glyph = Glyph.PLUS,
                desc = PrototypeStrings.NEW_MEETING,
                onClick = { state.openNew() },
                tint = c.green,
                iconOnly = true,
                modifier = Modifier.testTag("proto-new-recording"),
            )
        }
    }
}
