/*
 * Builds the menu for one live sentence. The editor's own items come first. After them comes
 * either the fixed menu in single mode, or the correction, insight and note groups. Each group
 * that follows another is flagged as separated.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.ui.designsystem.MenuItem
import kotlinx.coroutines.CoroutineScope

internal class ConversationSentenceMenu(
    private val editor: SentenceEditor,
    private val single: Boolean,
    private val menu: List<MenuItem>,
    private val edits: SpeakerEdits?,
    private val bubble: Bubble,
    private val speakers: List<Int>,
    private val names: Map<Int, String>,
    private val scope: CoroutineScope,
    private val onName: (Int) -> Unit,
    private val recognized: Set<Int>,
    private val assistant: AssistantActions?,
    private val notes: NoteActions?,
    private val insights: Boolean
) : (LiveSentence) -> List<MenuItem> {
    override fun invoke(sentence: LiveSentence): List<MenuItem> {
        val segment = sentence.segmentId
        val own = editor.items(sentence)
        // Outside single mode, corrections need edits plus a final sentence with a segment id.
        // Insights need only the final sentence and the segment id.
        val rest = if (single) menu else {
            val fixes = if (edits != null && sentence.final && segment != null)
                correctionMenu(bubble, listOf(segment), speakers, names, edits, scope, onName,
                    recognized = recognized)
            else emptyList()
            val insight = if (sentence.final && segment != null)
                // The assistant is passed only when insights is true, and null otherwise.
                insightItems(
                    bubble, listOf(sentence),
                    if (insights) assistant else null, names
                ).map { it.copy(separated = fixes.isNotEmpty()) }
            else emptyList()
            val asks = fixes + insight
            asks + noteItems(listOf(sentence), notes, separated = asks.isNotEmpty())
        }
        // Only the first following item is separated, and only if the editor gave items. With two
        // editor items, the third entry is marked.
        return own + rest.mapIndexed { i, item ->
            if (i == 0 && own.isNotEmpty()) item.copy(separated = true) else item
        }
    }
}
