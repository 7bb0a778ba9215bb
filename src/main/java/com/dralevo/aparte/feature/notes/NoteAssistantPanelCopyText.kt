package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ui.designsystem.copyText

/**
 * Stateless singleton that passes the text straight to copyText, like ChatEntryCardCopyText.
 */
private object NoteAssistantPanelCopyText : (String) -> Unit {
    override fun invoke(p1: String) { copyText(p1) }
}
