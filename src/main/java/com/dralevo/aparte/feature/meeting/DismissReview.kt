package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerCorrections

/** Dismiss the speaker review. */
internal suspend fun dismissReview(corrections: SpeakerCorrections) =
    corrections.dismissReview()
