package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TextArea

private fun selectMeetingType(
    presenter: RecorderPresenter,
    state: RecorderUiState,
    selected: Int,
) {
    // selected is a position in state.types, not an id; an index outside the list throws
    // IndexOutOfBoundsException.
    presenter.setType(state.types[selected].id)
}

@Composable
private fun RecorderContextField(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    Column(
        modifier = Modifier.width(FIELD_WIDTH),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Callbacks are remembered per presenter, so TextArea receives the same references across
        // recompositions and gets new ones only when the presenter changes.
        TextArea(
            artifact = state.context,
            onChange = remember(presenter) { presenter::setContext },
            onSubmit = remember(presenter) { presenter::submitContext },
            onCancel = remember(presenter) { presenter::cancelContext },
            limit = 4000,
            placeholder = RecorderStrings.CONTEXT_PLACEHOLDER,
            accessibilityLabel = RecorderStrings.CONTEXT,
            modifier = Modifier.testTag("recorder-context"),
        )
        // The hint is replaced by the no-provider note whenever state.providerReady is false.
        Label(
            text = if (state.providerReady) RecorderStrings.CONTEXT_HINT else RecorderStrings.CONTEXT_NO_PROVIDER,
            font = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.testTag("recorder-context-note"),
        )
    }
}
