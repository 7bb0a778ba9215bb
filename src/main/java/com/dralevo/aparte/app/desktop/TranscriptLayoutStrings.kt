/*
 * Supplies the transcript window's labels, each given as a Portuguese and an English text and
 * passed to localized.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.feature.meeting.MeetingStrings

/** Labels used by the transcript window. */
internal object TranscriptLayoutStrings {
    /**
     * These are getters, not stored values, so localized runs again on every read.
     */
    val NEW get() = localized("Nova transcrição", "New Transcript")
    val WINDOW get() = localized("Transcrição", "Transcript")
    val LISTENING get() = localized(
        "Ouvindo… As falas aparecem aqui assim que alguém falar.",
        "Listening… Speech shows up here as soon as someone talks.",
    )
    val PREPARE get() = localized("Prepare a transcrição para começar.", "Set up the transcript to start.")
    val ON_THIS_MAC get() = localized("transcrevendo neste Mac", "transcribing on this Mac")
    /**
     * With zero or fewer people only the on-device suffix shows; with 3 it reads
     * MeetingStrings.people(3), then " · ", then that suffix.
     */
    fun live(people: Int) = (if (people > 0) MeetingStrings.people(people) + " · " else "") + ON_THIS_MAC
}
