package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/** One chat turn: the user's question in a bubble, then the model's answer. */
@Composable
private fun Turn(turn: ChatTurnView) {
    val c = Mac.color
    // The 28dp start inset shifts the bubble and the answer together.
    Column(Modifier.fillMaxWidth().padding(start = 28.dp)) {
        UserBubble {
            // Colour is chosen against selectedContentBackground, the bubble's background, so the
            // question stays readable on it.
            Label(
                text = turn.question,
                style = Mac.type.reading().body,
                color = Mac.contrast.readableOn(c.selectedContentBackground),
            )
        }

        Answer(model = turn.model) {
            Column {
                // With no citations the joined text is empty, but the Label is still laid out.
                Row {
                    // Citation markers, each id shown as "[id]".
                    Label(
                        text = turn.citations.joinToString(" ") { "[$it]" },
                        style = Mac.type.reading().body,
                        color = Mac.contrast.readableOn(c.windowBackground),
                    )
                }
            }
        }
    }
}
