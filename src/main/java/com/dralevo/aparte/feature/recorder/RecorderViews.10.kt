package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TrackedScreen

/** The recording-setup overlays, tracked as their own screen. */
@Composable
private fun RecorderOverlaysScreen(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    TrackedScreen(ScreenId.RECORDING_SETUP) {
        RecorderOverlaysContent(state, presenter)
    }
}

@Composable
private fun RecorderProblemContent(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
) = RecorderProblemSheet(problem, presenter)

@Composable
private fun BusySheetBody(presenter: RecorderPresenter) = BusySheetContent(presenter)

/** Busy title and message, then the Cancel / Go to transcript buttons aligned to the end. */
@Composable
private fun BusySheetContentBody(presenter: RecorderPresenter) {
    // The fixed ASK_WIDTH makes the title and message wrap at that width rather than at the
    // sheet's width.
    Column(
        modifier = Modifier.width(ASK_WIDTH),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading(
            RecorderStrings.BUSY_TITLE,
            Mac.type.headline,
        )
        Label(
            RecorderStrings.BUSY_MESSAGE,
            Mac.type.body,
            color = Mac.colors.secondaryLabel,
        )
    }
    // The Column and this Row are emitted as sibling children, so the enclosing container decides
    // how they stack.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(
            RecorderStrings.CANCEL,
            presenter::dismissBusy,
            element = ElementId.CANCEL,
        )
        PushButton(
            RecorderStrings.GO_TO_TRANSCRIPT,
            presenter::goToTranscript,
            modifier = Modifier.testTag("recorder-go-to-transcript"),
            isDefault = true,
            element = ElementId.GO_TO_TRANSCRIPT,
        )
    }
}
