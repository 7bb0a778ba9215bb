package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerCorrections

/** Tell the session the real number of speakers. */
internal suspend fun correctSpeakerCount(corrections: SpeakerCorrections, count: Int) =
    corrections.correctSpeakerCount(count)
