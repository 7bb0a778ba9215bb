package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * The confirmation sheet for a retention change.
 */
@Composable
private fun RetentionSheetContent(title: String, change: RetentionChange, presenter: DataPresenter) {
    Heading(text = title, style = Mac.type.headline)
    Label(
        text = SettingsStrings.retentionBody(change),
        style = Mac.type.body,
        color = Mac.colors.secondaryLabel,
    )
    // Buttons are packed against the trailing edge with 8dp between them, so the confirm button,
    // declared last, always sits rightmost.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // remember(presenter) keeps the same bound function reference across recompositions, so
        // onClick stays stable and changes only when the presenter does.
        PushButton(
            title = SettingsStrings.CANCEL,
            onClick = remember(presenter) { presenter::cancelRetention },
            element = ElementId.CANCEL,
        )
        PushButton(
            title = SettingsStrings.DELETE,
            onClick = remember(presenter) { presenter::confirmRetention },
            default = true,
            destructive = true,
            element = ElementId.CONFIRM_RETENTION,
        )
    }
}

/** The sync disclosure sheet. */
@Composable
private fun SyncSheetContent(presenter: DataPresenter) {
    Heading(text = SettingsStrings.SYNC_TITLE, style = Mac.type.headline)
    // One label per point, in list order. An empty list leaves just the heading and the buttons.
    for (point in SettingsStrings.SYNC_POINTS) {
        Label(text = point, style = Mac.type.body, color = Mac.colors.secondaryLabel)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Uses the same ElementId.CANCEL as the retention sheet's cancel button, so both
        // dismissals report under one element.
        PushButton(
            title = SettingsStrings.NOT_NOW,
            onClick = remember(presenter) { presenter::dismissSync },
            element = ElementId.CANCEL,
        )
        PushButton(
            title = SettingsStrings.SYNC_CONFIRM,
            onClick = remember(presenter) { presenter::confirmSync },
            default = true,
            element = ElementId.ENABLE_SYNC,
        )
    }
}
