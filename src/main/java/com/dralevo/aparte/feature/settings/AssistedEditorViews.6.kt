package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ReplyCard
import com.dralevo.aparte.ui.designsystem.TextSelection
import com.dralevo.aparte.ui.designsystem.secondaryClick

@Composable
private fun EntryCard(entry: ChatEntry, assist: AssistEditor, selection: TextSelection) {
  val c = Mac.colors
  // Opened by secondary click, and closed on dismiss or after either action.
  val menu = remember { mutableStateOf(false) }
  ReplyCard(
    modifier = Modifier
      .testTag("assist-entry")
      .secondaryClick { menu.value = true }
      .widthIn(max = 640.dp),
  ) {
    val label = if (entry.agent) "aparte" else "utenti"
    val labelColor = if (entry.agent) c.accent else c.inkSoft
    Text(
      label,
      color = labelColor,
      style = MacText.Badge,
    )
    // Restyled only when the text or the agent flag changes.
    val body = remember(entry.text, entry.agent) { assist.styledText(entry.text, entry.agent) }
    // Copying the property into a local lets the null check smart-cast it, so the when below can
    // match on a non-null state.
    val state = entry.toolState
    if (entry.agent && state != null) {
      when (state) {
        ToolState.Running -> RunningDots()
        ToolState.Done -> ToolDone()
        ToolState.Failed -> ToolFailed()
      }
      // A tool entry shows its status first, and its body only when there is text; other entries
      // always render the body, even when empty.
      if (body.text.isNotEmpty()) FenceAwareText(body)
    } else {
      FenceAwareText(body)
    }
    TextContextMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
      MenuRow("Copia") {
        // Copies the current selection, not the whole entry text.
        selection.copy(selection.text())
        menu.value = false
      }
      MenuRow("Riapplica") {
        assist.residentReplay(entry.text, entry.agent)
        menu.value = false
      }
    }
  }
}

// Joins the selected parts, one per line.
private fun TextSelection.text(): String = parts.joinToString("\n") { it.text }
