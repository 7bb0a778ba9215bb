package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The action's optional question followed by one row per choice. Rows stay pressable until a
 * choice has been picked; the picked row is then highlighted and the others are dimmed.
 */
@Composable
private fun Choices(action: NoteAction, onChoose: (Int) -> Unit) {
  val c = Mac.colors
  val shape = RoundedCornerShape(8.dp)
  Column(
    modifier = Modifier.testTag("note-choices"),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // With no question, the rows start at the top.
    action.question?.let { Label(it, Mac.type.callout, c.label) }
    action.choices.forEachIndexed { i, choice ->
      val picked = action.picked == i
      // If picked is set but outside the choices' indices, every row is dimmed and none is
      // highlighted.
      val resolved = action.picked != null
      // Once any choice is picked, the pressable modifier is dropped, so rows cannot be chosen
      // again. onChoose gets the row's index in action.choices, the same index that action.picked
      // is compared against.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .testTag(NoteTags.choice(i))
          .clip(shape)
          .background(if (picked) c.accent.copy(alpha = 0.12f) else c.textBackground)
          .border(
            Mac.contrast.hairline,
            Mac.contrast.border(if (picked) c.accent else c.separator),
            shape,
          )
          .then(
            if (!resolved) Modifier.pressable(shape, onClick = tracked(ElementId.PICK_CHAT_CHOICE) { onChoose(i) })
            else Modifier,
          )
          .semantics(mergeDescendants = true) {
            role = Role.Button
            // The merged node reads label and detail as one button description.
            contentDescription = if (choice.detail.isEmpty()) choice.label else "${choice.label} — ${choice.detail}"
          }
          .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The label takes only the width its text needs (fill = false), so the Spacer can push the
        // detail to the trailing edge. A long label is cut to one line.
        Label(
          choice.label, Mac.type.callout.copy(fontWeight = FontWeight.SemiBold),
          color = if (!resolved || picked) c.label else c.secondaryLabel,
          modifier = Modifier.weight(1f, fill = false),
          lineLimit = 1,
        )
        if (choice.detail.isNotEmpty()) {
          Spacer(Modifier.weight(1f))
          Label(choice.detail, Mac.type.caption, c.secondaryLabel, lineLimit = 1)
        }
      }
    }
  }
}
