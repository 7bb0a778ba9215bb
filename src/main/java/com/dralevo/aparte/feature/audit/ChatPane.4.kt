package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.UserBubble

@Composable
private fun Turn(turn: ChatTurnView, model: String, local: Boolean, browser: AuditBrowser) {
  val c = Mac.colors
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    UserBubble { Body(text = turn.question) }
    Answer(model = model) {
      when {
        // A turn not yet DONE with no text shows the status line; once DONE, a null or empty
        // answer gets the no-evidence message instead. Partial text renders before DONE.
        turn.phase != ChatPhase.DONE && turn.answer.isNullOrEmpty() ->
            AuditThinking(text = chatStatusText(turn.phase, local))
        turn.answer.isNullOrEmpty() ->
            Body(text = "No evidence found for this question.", color = c.tertiaryLabel)
        else -> {
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!turn.toolCalls.isNullOrEmpty()) {
              FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                turn.toolCalls!!.forEach { call -> Step(text = call.label) }
              }
            }
            // Both earlier branches catch a null or empty answer, so this never throws.
            CitedText(source = turn.answer!!, browser = browser)
          }
        }
      }
    }
  }
}

@Composable
private fun Step(text: String) {
  Label(
      text = text,
      style = Mac.type.subheadline,
      color = AuditKit.soft,
      modifier =
          Modifier.clip(CircleShape)
              .background(Mac.colors.label.copy(alpha = 0.07f))
              .padding(horizontal = 8.dp, vertical = 1.dp),
      maxLines = 1,
  )
}
