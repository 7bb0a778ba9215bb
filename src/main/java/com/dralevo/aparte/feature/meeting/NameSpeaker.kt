package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerEdits

/** Give a speaker a name. */
internal suspend fun nameSpeaker(edits: SpeakerEdits, person: Int, name: String) =
    edits.nameSpeaker(person, name)
