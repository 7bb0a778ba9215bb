package com.dralevo.aparte.core.session

/**
 * Speaker corrections on top of what [SpeakerEdits] offers.
 */
interface SpeakerCorrections : SpeakerEdits {

    /** Dismisses the recording's review. */
    suspend fun dismissReview()

    /** Corrects the recording's speaker count to [count]. */
    suspend fun correctSpeakerCount(count: Int)
}
