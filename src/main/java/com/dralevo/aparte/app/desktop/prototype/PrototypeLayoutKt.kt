package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

@Composable
private fun Buttons(confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Spacing with Alignment.End packs both buttons against the trailing edge, 8.dp apart; because
    // Cancel is emitted first, the confirm button always ends up rightmost.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        PushButton(RecorderStrings.CANCEL, onClick = onCancel)
        // The tag lets tests locate the confirm button whatever its text.
        PushButton(confirm, onClick = onConfirm, modifier = Modifier.testTag("proto-confirm"), primary = true)
    }
}

@Composable
private fun Field(label: String, top: Boolean = false, content: @Composable () -> Unit) {
    // With top set, the label aligns to the row's top and drops 5.dp; otherwise the label and
    // field are centered vertically and the label gets no extra padding.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = if (top) Alignment.Top else Alignment.CenterVertically,
    ) {
        // A fixed label column keeps the labels aligned while the field sizes itself.
        Label(
            label,
            font = Mac.type.body,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.width(130.dp).padding(top = if (top) 5.dp else 0.dp),
            maxLines = 1,
        )
        content()
    }
}

private fun noopSettingsSection(section: ProtoSettingsSection) = Unit

@Composable
private fun RowScope.ToolbarLeading(state: PrototypeState) {
    // The toolbar shows the sidebar toggle and controls only while the sidebar is hidden.
    if (!state.sidebarVisible) {
        SidebarToggle(state)
        Controls(state)
    }
}

@Composable
private fun RowScope.ToolbarTrailing(state: PrototypeState, meeting: ProtoMeeting?) {
    Trailing(state, meeting)
}
