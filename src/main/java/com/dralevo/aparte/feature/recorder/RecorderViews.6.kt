package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TextInput

/**
 * Shared width for value inputs such as the name field.
 */
private val FIELD_WIDTH = 320.dp

/** A label-leading field row; `top` aligns the label with the top of the content. */
@Composable
private fun Field(label: String, top: Boolean = false, content: @Composable () -> Unit) {
    // Centred alignment suits one-line values. With `top`, the label's extra 5dp top padding lines
    // its text up with the first line of taller content.
    Row(
        verticalAlignment = if (top) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Fixed-width info column so every value starts at the same x.
        Label(
            label,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.width(130.dp).padding(top = if (top) 5.dp else 0.dp),
            1,
        )
        content()
    }
}

/** The setup sheet's name input. */
@Composable
private fun SetupSheet(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    focus: FocusRequester,
) {
    // Keyed on the presenter so each callback is recreated only when the presenter changes,
    // keeping the same instance across recompositions of TextInput.
    TextInput(
        value = state.name,
        onValueChange = remember(presenter) { presenter::onNameChange },
        onAction = remember(presenter) { presenter::onRecord },
        onStopAction = remember(presenter) { presenter::onStopAndOpen },
        modifier = Modifier.width(FIELD_WIDTH).testTag("recorder-name"),
        focusRequester = focus,
        placeholder = RecorderStrings.NAME,
        initialValue = state.defaultTitle,
    )
}

/** Speaks the recording status: recording or paused. */
private fun recorderStatusSemantics(recording: Boolean, semantics: SemanticsPropertyReceiver) {
    // Any state other than recording is announced as paused.
    semantics.contentDescription = if (recording) RecorderStrings.RECORDING else RecorderStrings.PAUSED
}
