/*
 * Builds text from the current selection over conversation items and passes it to the copy
 * callback.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ui.designsystem.TextSelection

class ConversationCopy(
    private val selection: TextSelection,
    private val items: () -> List<ConversationItem>,
    private val time: (Long) -> String,
    val insight: ((String) -> Unit)? = null,
    val copy: (String) -> Unit,
) {
    fun selected(): String? {
        val s = if (selection.isEmpty) null
        else if (selection.isAll) SelectionText.all(items(), time)
        else SelectionText.format(selection.parts, items(), time)
        // Blank results become null, so copy is never called with whitespace-only text.
        return s?.takeIf(String::isNotBlank)
    }

    fun copySelection() {
        selected()?.let(copy)
    }
}
