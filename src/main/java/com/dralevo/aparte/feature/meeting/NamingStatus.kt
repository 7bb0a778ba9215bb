package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.SpeakerNamingResult

/** Where the speaker-suggestion pass stands for this run. */
sealed interface NamingStatus {
    data object Running : NamingStatus
    /**
     * Holds the naming pass's result, which Running never carries.
     */
    data class Finished(val result: SpeakerNamingResult) : NamingStatus
}
