package com.dralevo.aparte.core.session

/**
 * What a save did about the signal that was already there.
 */
enum class VoiceSave {
    /** A voice nobody had was enrolled. One more person is recognizable. */
    CREATED,

    /** The signal matched an existing person, and was folded in. */
    MERGED,

    /** A name attached itself to a voice that had been nobody. */
    REFINED,
}
