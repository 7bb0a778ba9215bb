package com.dralevo.aparte.ai.skills

/** How one speaker-naming run ended. */
sealed interface SpeakerNamingResult {
    /** [count] names were stored as suggestions. */
    data class Suggested(val count: Int) : SpeakerNamingResult

    /** The model named nobody that could be stored. */
    data object NoneFound : SpeakerNamingResult

    /** Every far-end speaker already has a name or a suggestion. */
    data object NothingToName : SpeakerNamingResult

    /** The run could not finish, for [reason]. */
    data class Failed(val reason: String) : SpeakerNamingResult
}
