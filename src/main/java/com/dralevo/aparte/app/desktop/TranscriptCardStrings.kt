/*
 * Supplies the transcript card's text. Each property calls localized again on every read and
 * passes Portuguese and English variants, and the functions format counts and the summary.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.localized

internal object TranscriptCardStrings {
    val OPEN get() = localized("Abrir transcrição", "Open Transcript")
    val ONLY_HERE get() = localized("Só nesta nota. Não aparece em Reuniões.", "Only in this note. Not listed in Meetings.")
    val MISSING get() = localized("A transcrição não está neste Mac.", "The transcript isn't on this Mac.")
    val LISTENING get() = localized("Ouvindo…", "Listening…")
    val REVIEW get() = localized("Abra para dizer quantas pessoas estavam.", "Open it to say how many people were there.")
    val ENDED get() = localized("Encerrada", "Ended")
    val TRANSCRIPT get() = localized("Transcrição", "Transcript")

    /**
     * Only a count of exactly 1 is singular. Zero and negative counts get the plural form, so 0
     * gives "0 lines".
     */
    fun lines(count: Int): String = if (count == 1) {
        localized("1 fala", "1 line")
    } else {
        localized("$count falas", "$count lines")
    }

    fun people(count: Int): String = if (count == 1) {
        localized("1 pessoa", "1 person")
    } else {
        localized("$count pessoas", "$count people")
    }

    fun summary(lines: Int, durationMs: Long?, people: Int?): String =
        listOfNotNull(lines(lines), durationMs?.let(MeetingTime::duration), people?.let(this::people)).joinToString(" · ")
}
