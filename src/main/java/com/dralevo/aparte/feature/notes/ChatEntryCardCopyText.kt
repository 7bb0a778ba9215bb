package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ui.designsystem.copyText

/**
 * Stateless singleton that passes the given text unchanged to copyText.
 */
private object ChatEntryCardCopyText : (String) -> Unit {
    override fun invoke(p1: String) { copyText(p1) }
}
