package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/**
 * Copy for the main-header New button.
 */
internal object NewButtonStrings {
    /**
     * Getter re-reads the language each time; Portuguese first, English second.
     */
    val NEW get() = localized("Novo", "New")
}
