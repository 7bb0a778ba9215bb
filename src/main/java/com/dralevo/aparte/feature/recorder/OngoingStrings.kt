package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.common.localized

/**
 * Bilingual wording for the ongoing transcript row, reusing the recorder's timer formatting.
 */
object OngoingStrings {
    val UNTITLED get() = localized("Transcrição", "Transcript")
    val TRANSCRIBING get() = localized("Transcrevendo", "Transcribing")
    val FINALIZING get() = localized("Finalizando a transcrição", "Finishing the transcript")

    /** Spoken action for opening the transcript already in progress. */
    val OPEN get() = localized("Abrir a transcrição em andamento", "Open the transcript in progress")

    fun inNote(note: String) = localized("Na nota $note", "In the note $note")

    /** The second line: a single source of truth for the status word. */
    fun detail(row: OngoingTranscript): String {
        // Null when there is no note. RECORDING then falls back to TRANSCRIBING, and PAUSED shows
        // the pause word alone.
        fun where(): String? = row.note?.let { inNote(it) }
        return when (row.phase) {
            OngoingPhase.RECORDING -> where() ?: TRANSCRIBING
            // The note text follows the separator mid-sentence, so its first letter is lowered,
            // e.g. "Paused · in the note X".
            OngoingPhase.PAUSED -> listOfNotNull(
                RecorderStrings.PAUSED,
                where()?.let { it.replaceFirstChar { c -> c.lowercase() } },
            ).joinToString(" · ")
            OngoingPhase.FINALIZING -> FINALIZING
        }
    }

    /** The row's entire spoken form. */
    fun spoken(row: OngoingTranscript): String {
        // No timer is spoken while finalizing. The empty string keeps the ". " before OPEN in
        // place.
        val time = if (row.phase == OngoingPhase.FINALIZING) "" else ", ${RecorderStrings.elapsed(row.elapsedMs)}"
        return "${row.title}, ${detail(row)}$time. $OPEN"
    }
}
