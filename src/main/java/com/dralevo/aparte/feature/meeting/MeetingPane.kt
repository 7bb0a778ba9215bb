package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.MenuItem

/** Formats a speech offset in milliseconds for display. */
val LocalSpeechTime = staticCompositionLocalOf<(Long) -> String> {
  // The default used wherever no provider overrides it.
  MeetingStrings::speechTime
}

/**
 * The copy affordances of the speech menu, supplied at the conversation root; null when the
 * surface offers none.
 *
 *  - copy: write the given text to the clipboard.
 *  - insight: hand the given text to the assistant; null while it is absent, so the menu
 *    omits the item.
 */
val LocalConversationCopy = compositionLocalOf<ConversationCopy?> { null }

const val CITED_GLOW_MS = 3_000L

private const val CITED_FADE_MS = 400
private val CitedMarkWidth = 3.dp
private val CitedRowInset = DpSize(width = 12.dp, height = 3.dp)
private val CitedRowRadius = 8.dp

internal val GroupGap = 10.dp

private val SpeechRadius = 20.dp
private val AvatarSize = 28.dp
private val AvatarGap = 10.dp

private val NewestSize = 32.dp

private const val NEWEST_FADE_MS = 150

/**
 * Puts the copy items ahead of [rest], marking the first item of [rest] so it is set apart
 * from them. Returns [rest] unchanged when there is no [copier] or nothing to copy.
 */
fun copyMenu(
  copier: ConversationCopy?,
  selected: String?,
  label: String,
  own: String?,
  keepOwn: Boolean,
  rest: List<MenuItem> = emptyList(),
): List<MenuItem> {
  if (copier == null) return rest
  val copies = buildList {
    if (selected != null) {
      add(MenuItem(MeetingStrings.COPY, elementId = ElementId.COPY_SELECTION) { copier.copy(selected) })
    }
    // Only offered while the consumer supplies an insight handler.
    if (selected != null) {
      copier.insight?.let { insight ->
        add(
          MenuItem(AssistantStrings.INSIGHT_SELECTION, elementId = ElementId.ASK_INSIGHT) {
            insight(selected)
          },
        )
      }
    }
    // Copy the whole text when nothing is selected, or alongside the selection when
    // keepOwn is set.
    if (selected == null || keepOwn) {
      // A null or blank whole text adds no item, so with no selection the menu can end up without
      // copy items.
      own
        ?.takeIf { it.isNotBlank() }
        ?.let { whole ->
          add(MenuItem(label, elementId = ElementId.COPY_SELECTION) { copier.copy(whole) })
        }
    }
  }
  // With no copy items, rest comes back untouched and gains no divider.
  if (copies.isEmpty()) return rest
  // Only the first item of rest gets dividerBefore, so a single divider separates the copy items
  // from the rest; an empty rest adds no divider.
  return copies + rest.mapIndexed { i, item ->
    if (i == 0) item.copy(dividerBefore = true) else item
  }
}
