/*
 * Supplies the Touch ID reason and failure texts; each getter calls localized with Portuguese then
 * English on every read.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/** The Touch ID slot's bilingual strings. */
internal object TouchIdStrings {
    val REASON: String get() = localized("abrir os seus dados", "open your data")
    val FAILED: String get() = localized("Não deu para ligar a proteção neste Mac.", "Couldn't turn on the protection on this Mac.")
}
