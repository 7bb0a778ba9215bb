package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

object ComposableSingletonsNoteTemplatesSection {
    /**
     * Full width with 12dp horizontal and 10dp vertical padding, and the secondary label colour
     * rather than the default.
     */
    internal val emptyLabel: @Composable () -> Unit = {
        Label(
            NoteTemplatesStrings.EMPTY,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}
