package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * Fixed text column width, so long strings wrap instead of widening the sheet.
 */
private val ASK_WIDTH = 356.dp

// Content of the prepare-or-record sheet: icon and text, then the action buttons.
@Composable
private fun PrepareAskSheetBody(presenter: RecorderPresenter) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Mac.colors.purple),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, Color.White, size = 20.dp) }
        Column(Modifier.width(ASK_WIDTH), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Heading(RecorderStrings.ASK_TITLE, Mac.type.headline)
            Label(RecorderStrings.ASK_MESSAGE, Mac.type.body, Mac.colors.secondaryLabel)
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PushButton(
            RecorderStrings.CANCEL,
            onAction = remember(presenter) { presenter::cancelAsk },
            elementId = ElementId.CANCEL,
        )
        // Weighted spacer pushes the next two buttons to the trailing edge and leaves Cancel at
        // the leading edge.
        Spacer(Modifier.weight(1f))
        // Tests find these buttons by their test tags, so keep the tags stable.
        PushButton(
            RecorderStrings.RECORD_NOW,
            modifier = Modifier.testTag("recorder-record-now"),
            onAction = remember(presenter) { presenter::recordNow },
            elementId = ElementId.RECORD_NOW,
        )
        // Prepare is the default action.
        PushButton(
            RecorderStrings.PREPARE,
            modifier = Modifier.testTag("recorder-prepare"),
            isDefault = true,
            onAction = remember(presenter) { presenter::startRecording },
            elementId = ElementId.PREPARE_MEETING,
        )
    }
}
