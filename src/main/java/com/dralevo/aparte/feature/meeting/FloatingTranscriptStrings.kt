/*
 * Supplies the floating transcript's visible text; each getter passes a Portuguese and an English
 * string to localized on every read.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.localized

object FloatingTranscriptStrings {
    val TRANSCRIPT get() = localized("Transcrição ao vivo", "Live transcript")
    /**
     * Label and spoken description of the live pill.
     */
    val LIVE get() = localized("Ao vivo ↓", "Live ↓")
    val LIVE_DESCRIPTION get() = localized("Voltar às falas mais recentes", "Back to the latest speech")
    val SHOW get() = localized("Mostrar a transcrição", "Show the Transcript")
    val HIDE get() = localized("Esconder a transcrição", "Hide the Transcript")
}
