package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.statusText

@Composable
private fun SensitiveBanner(sentences: List<LiveSentence>) {
    // Recomputed only when the sentence list changes. With no alert the banner, including its
    // divider, is not drawn at all.
    val alert = remember(sentences) { SensitiveTopics.latest(sentences) } ?: return
    // Key of the alert the user already acknowledged; it stays hidden until a different one appears.
    var dismissed by remember { mutableStateOf<String?>(null) }
    // A dismissed alert stays hidden across later recompositions, but a newer alert with a
    // different key shows the banner again.
    if (dismissed == alert.first) return
    val c = Mac.colors
    Row(
        modifier = Modifier
            .testTag("sensitive-alert")
            .fillMaxWidth()
            .background(c.windowBackground)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Takes the remaining width so the button keeps its natural size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Heading(
                statusText(
                    StatusKind.WARNING,
                    InterviewStrings.SENSITIVE_TITLE,
                    Mac.accessibility.differentiateWithoutColor,
                ),
                style = Mac.type.body,
                color = c.label,
            )
            Label(InterviewStrings.sensitiveBody(alert.second), style = Mac.type.caption, color = c.secondaryLabel)
        }
        // Stores the key of the alert shown now, not of any later one.
        PushButton(
            InterviewStrings.SENSITIVE_OK,
            onClick = { dismissed = alert.first },
            elementId = ElementId.DISMISS_SENSITIVE_ALERT,
        )
    }
    HorizontalDivider()
}
