package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/*
 * Confirmation sheet shown when leaving the assisted editor with unsaved changes.
 */
@Composable
fun DiscardSheet(onDiscard: () -> Unit, onKeep: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading(AssistStrings.DISCARD_TITLE, Mac.type.headline)
        Label(AssistStrings.DISCARD_BODY, Mac.type.body)
        // Filling the width lets End alignment pack both buttons against the right edge, 8dp
        // apart.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Separate element ids let analytics tell keeping from discarding.
            PushButton(AssistStrings.KEEP, onKeep, element = ElementId.KEEP_EDITING)
            // Discard comes last, so it sits rightmost; only it is marked destructive.
            PushButton(AssistStrings.DISCARD, onDiscard, destructive = true, element = ElementId.DISCARD_CHANGES)
        }
    }
}
