package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextArea

/** The preparation notes editor. */
@Composable
private fun PrepEditor(
    initial: String,
    presenter: NotesPresenter,
) {
    // Seeded from initial on first composition only; a later initial value does not replace what
    // has been typed.
    var text by remember { mutableStateOf(initial) }
    // The lambda reads text when it runs, so it saves the latest edits even though it is only
    // rebuilt when presenter changes.
    val save = remember(presenter) { { presenter.savePrep(text) } }
    Column(
        modifier = Modifier.testTag("notes-prep-editor"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Submit and dismiss go through the same presenter calls as the Save and Cancel buttons
        // below.
        TextArea(
            value = text,
            onValueChange = { text = it },
            onSubmit = save,
            onDismiss = presenter::cancelPrep,
            maxLength = 8000,
            modifier = Modifier.fillMaxWidth(),
            placeholder = PrepStrings.PREP_FIELD,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PushButton(
                label = NotesStrings.CANCEL,
                onClick = presenter::cancelPrep,
                element = ElementId.CANCEL,
            )
            PushButton(
                label = NotesStrings.SAVE,
                onClick = save,
                primary = true,
                element = ElementId.SAVE_PREP,
            )
        }
    }
}
