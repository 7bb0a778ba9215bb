package com.dralevo.aparte.core.session

/** A settings pane. */
enum class SettingsPane {
    /**
     * Declaration order sets each pane's ordinal, so reordering changes ordinal values.
     */
    MICROPHONE,
    AUDIO_CAPTURE,
}
