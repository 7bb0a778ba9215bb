package com.dralevo.aparte.core.session

/** Result of the short system-audio capture check. */
enum class SystemAudioCheck {
    HEARD,
    SILENT,
    /**
     * Capture itself threw, unlike SILENT, where capture ran but stayed quiet.
     */
    FAILED,
}
